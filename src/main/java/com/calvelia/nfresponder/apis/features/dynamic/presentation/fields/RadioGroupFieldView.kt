/*
 * Builds a radio group field from a FieldRecord and sends each selection change through
 * onChangedAction. The constructor inflates the layout and places the shared clear, mandatory and
 * status views into their containers. initContent then rebuilds one button per option and
 * re-checks the stored selection. A check change writes the chosen id and label to both the record
 * and its fieldValue, marks the field in progress and observes the returned status. applyStatus
 * and showErrorMessage use that status to tint the buttons and show or hide an error row with a
 * retry link.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.form.fields.CameraLauncher
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import util2.resolve

/**
 * Represents a radio group field.
 */
class RadioGroupFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<Status>,
    resultLauncher: CameraLauncher
) : AbstractDynamicFieldView(
    context, parent, viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
) {

    /**
     * Root of the inflated layout; getContainerView hands it to callers, and the error and title
     * views are looked up inside it.
     */
    private val radioGroupView: View

    override fun getContainerView(): View =
        radioGroupView

    private val radioGroup: RadioGroup

    init {
        // Inflated with attachToRoot false, so parent only supplies layout params and the caller
        // decides where the view is added.
        val containerView = LayoutInflater.from(context)
            .inflate(R.layout.dynamic_field_radiogroup, parent, false)

        containerView.findViewById<LinearLayout>(R.id.clearContainerLayout).apply {
            addView(clearView)
        }
        containerView.findViewById<LinearLayout>(R.id.mandatoryContainerLayout).apply {
            addView(mandatoryView)
        }
        containerView.findViewById<LinearLayout>(R.id.statusContainerLayout).apply {
            addView(statusSwitcher)
        }
        radioGroup = containerView.findViewById(R.id.dynamicFieldRadioGroupValue)
        radioGroupView = containerView
    }

    /**
     * Any status other than Fail or Mandatory gets the success tint. The message passed on is the
     * upload-failed text for every status except Mandatory, even when the error row will be
     * hidden.
     */
    private fun applyStatus(status: Status, buttons: List<RadioButton>) {
        updateStatus(status)
        for (button in buttons) {
            val colorId = if (status == Status.Fail || status == Status.Mandatory) {
                R.color.checkbox_filter_fail_tint
            } else {
                R.color.checkbox_filter_success_tint
            }
            button.buttonTintList = context.resources.getColorStateList(colorId, null)
        }
        showErrorMessage(
            status,
            if (status == Status.Mandatory) {
                context.resolve(R.string.fieldIsMandatory)
            } else {
                context.resolve(R.string.fieldUploadFailed)
            },
            buttons
        )
    }

    /**
     * The error row is shown only for Fail or Mandatory. For Mandatory the retry link is INVISIBLE
     * rather than GONE, so it still takes up its space.
     */
    private fun showErrorMessage(status: Status, message: String, buttons: List<RadioButton>) {
        radioGroupView.findViewById<LinearLayout>(R.id.dynamicFieldErrorContainer)?.apply {
            visibility = if (status == Status.Fail || status == Status.Mandatory) {
                View.VISIBLE
            } else {
                View.GONE
            }
            findViewById<TextView>(R.id.dynamicFieldErrorTextView).text = message
            findViewById<TextView>(R.id.dynamicFieldTryAgainTextView).apply {
                visibility = if (status == Status.Mandatory) View.INVISIBLE else View.VISIBLE
                text = context.resolve(R.string.fieldUploadAgain)
                // Retries sending the current value.
                setOnClickListener {
                    // Retry resends the current record unchanged; every click adds a further
                    // observer on the newly returned LiveData.
                    onFocusLiveData.value = fieldRecord
                    updateStatus(Status.Progress)
                    onChangedAction(fieldRecord).observe(viewLifecycleOwner) { newStatus ->
                        applyStatus(newStatus, buttons)
                    }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initContent() {
        fieldRecord.fieldValue.id = fieldRecord.id
        radioGroupView.setOnTouchListener { _, _ ->
            onFocusLiveData.value = fieldRecord
            // Important to return false - otherwise the next touch event (UP) won't be triggered.
            false
        }
        radioGroupView.findViewById<TextView>(R.id.dynamicFieldRadioGroupTitle).text =
            fieldRecord.title
        // Parses the comma-separated stored selection into option ids through Double, so "2,5.0,x"
        // gives keys 2 and 5 and drops "x". Values start as null until a matching button is built.
        val allCheckedValuesMap = mutableMapOf<Int, RadioButton?>()
        fieldRecord.selectedValues?.split(",")?.forEach { value ->
            value.toDoubleOrNull()?.let { allCheckedValuesMap[it.toInt()] = null }
        }
        fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
        // The listener is removed before clearing and rebuilding, so resetting the buttons does
        // not count as a user change and send an update.
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.clearCheck()
        radioGroup.removeAllViews()
        val options = mutableListOf<RadioButton>()
        fieldRecord.values?.forEach { option ->
            val radioButton = LayoutInflater
                .from(context)
                .inflate(
                    R.layout.dynamic_field_radiobutton,
                    radioGroup,
                    false
                ) as RadioButton
            radioButton.buttonTintList = context.resources.getColorStateList(
                /* color = */ R.color.checkbox_filter_success_tint, /* theme = */ null
            )
            radioButton.id = option.id
            radioButton.text = option.value
            radioButton.isChecked = false
            if (allCheckedValuesMap.containsKey(option.id)) {
                allCheckedValuesMap[option.id] = radioButton
            }
            options.add(radioButton)
            radioGroup.addView(radioButton)
        }
        // Stored ids that match no option keep a null value and are skipped. If several ids match,
        // the last one checked stays selected, since a RadioGroup holds one checked id.
        for (entry in allCheckedValuesMap) {
            entry.value?.apply {
                isChecked = true
                radioGroup.check(entry.key)
            }
        }
        radioGroup.invalidate()
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            onFocusLiveData.value = fieldRecord

            // Stored "4" and checking 4 again does nothing. Unchecking (-1) only goes through when
            // a selection is stored, so a first clear with nothing stored sends nothing.
            if (checkedId.toString() != fieldRecord.fieldValue.selectedValues &&
                (
                    checkedId != -1 // checkedId == -1 for unchecking.
                        || /* checkedId == -1 */ (fieldRecord.fieldValue.selectedValues != null)
                    )
            ) {
                // After unchecking, the stored selection becomes the string "-1".
                fieldRecord.selectedValues = checkedId.toString()
                fieldRecord.fieldValue.selectedValues = checkedId.toString()
                fieldRecord.fieldValue.value = if (checkedId != -1) {
                    // An id that matches no option gives an empty label.
                    fieldRecord.values?.find { it.id == checkedId }?.value.orEmpty()
                } else {
                    ""
                }
                fieldRecord.value = fieldRecord.fieldValue.value
                setClearEnabled(true)
                updateStatus(Status.Progress)

                // An unchecked mandatory field is shown as Mandatory at once. The change is still
                // sent, but its returned status is not observed.
                if (checkedId == -1 && fieldRecord.isMandatoryPresented && fieldRecord.isMobileRequired == true) {
                    updateStatus(Status.Fail)
                    applyStatus(Status.Mandatory, options)
                    onChangedAction(fieldRecord)
                } else {
                    onChangedAction(fieldRecord).observe(viewLifecycleOwner) { status ->
                        applyStatus(status, options)
                    }
                }
            }
        }
        // The clear control is enabled only when a real selection is stored, so it stays disabled
        // for both null and "-1".
        setClearEnabled(fieldRecord.selectedValues != "-1" && fieldRecord.selectedValues != null)
        setClearText(getResString(R.string.clearSelection))
        clearView.setOnClickListener {
            // clearCheck fires the change listener, which enables clear again. The disable
            // therefore has to come afterwards to take effect.
            radioGroup.clearCheck()
            setClearEnabled(false)
        }
    }

    companion object {
        const val DEFAULT_SPACING = 8
    }

}
