/*
 * Datetime form field built on AbstractDynamicFieldController: createValueSource opens a
 * DateTimePicker and returns a LiveData that receives one success Resource with formatted text
 * once a datetime is picked. The picked time is kept in timestamp as epoch milliseconds and
 * written to fieldValue.selectedValues as a decimal string. onFieldBound reads that string back
 * and onBeforeClear drops it. The text getters format timestamp for display, and the fail texts
 * reuse the success ones.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.forms.DateFormatter
import datetime.DateTimePicker
import app.form.fields.CameraLauncher
import util2.StringResolver

class DynamicFieldDatetime(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    resultLauncher: CameraLauncher,
): AbstractDynamicFieldController(context, parent, viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher) {

    /**
     * Null until a datetime is picked or restored; the text getters fall back to null or the
     * record's value while it is null.
     */
    private var timestamp: Long? = null

    override fun createValueSource(containerView: View): LiveData<Resource<String>> {
        updateStatus(Status.None)
        val result = MutableLiveData<Resource<String>>()
        val picker = DateTimePicker(
            getContext2(),
            object : DateTimePicker.CancelListener {
                override fun onCancel() {
                    // revert the progress state back to normal
                    if (isMandatoryEmpty()) {
                        // Cancelling while a mandatory field is empty applies an empty success
                        // resource to leave the progress state; otherwise cancelling changes
                        // nothing.
                        applyResource(
                            getContainerView(), Resource.success("")
                        )
                    }

                }

            }
        )
        picker.pickDateTime { dateTime ->
            timestamp = dateTime.getTimeInMillis()
            val rawValue = timestamp.toString()
            fieldRecord.fieldValue.selectedValues = rawValue
            val s = DateFormatter.formatZoneName(timestamp!!)
                .replace('\n', ' ')
            val res = Resource.success(s)

            updateStatus(Status.Progress)

            result.setValue(res)
        }
        return result
    }

    override val placeholderText: String get() {
        return StringResolver.resolve(getContext2(), R.string.setDatetime)
    }

    override val defaultValueText: String get() {
        return StringResolver.resolve(getContext2(), R.string.clearDatetime)
    }

    override fun onBeforeClear(containerView: View) {
        timestamp = null
    }

    override val iconResource: Int get() {
        return R.drawable.ic_datetime
    }

    override val failSecondaryText: String? get() {
        return successSecondaryText
    }

    override val failValueText: String? get() {
        return successValueText
    }

    override val successSecondaryText: String? get() {
        return if (timestamp != null) DateFormatter.formatZoneName(timestamp!!).toString() else null
    }

    override val successValueText: String? get() {

        // format the picked datetime, else fall back to the record's value

        return if (timestamp != null) DateFormatter.formatDayMonthYear(timestamp!!).toString() else fieldRecord.value

    }

    override fun onFieldBound(containerView: View) {
        // The pending fieldValue string takes priority over the record's loaded selectedValues. A
        // string that is not numeric, such as "-1", leaves timestamp as it was.
        val raw = fieldRecord.fieldValue.selectedValues ?: fieldRecord.selectedValues
        if (raw != null) {
            // this is a timestamp, create a proper object from it
            raw.toLongOrNull()?.let {
                timestamp = it
            }
        }
    }

    companion object
}
