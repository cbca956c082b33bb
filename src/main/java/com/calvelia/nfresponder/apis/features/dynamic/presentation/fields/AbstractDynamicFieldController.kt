/*
 * Builds and drives one row of a dynamic form. It inflates a shared layout and places the base
 * view's clear, mandatory and status widgets in it. Subclasses supply the icon, the placeholder
 * and a LiveData value source. Tapping the row focuses it and observes that source, and every
 * emitted Resource goes through applyResource: it stores the value, checks the mandatory rule,
 * then observes onChangedAction and shows the resulting status. Rows share focus through
 * onFocusLiveData: each posts its own record and marks itself activated when the posted id matches
 * its own.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.form.fields.CameraLauncher

abstract class AbstractDynamicFieldController(
    context: Context, parent: ViewGroup, viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>, resultLauncher: CameraLauncher

) : AbstractDynamicFieldView(
    context, parent, viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
) {

    /**
     * Inflated with attachToRoot false, so the row is not added to parent here; getContainerView
     * hands it to whoever attaches it.
     */
    private val rootView: View = LayoutInflater.from(context)
        .inflate(R.layout.abstract_dynamic_field_controller, parent, false)

    /**
     * The base widgets are inserted into their containers before onViewInflated runs, so the hook
     * sees the finished view tree.
     */
    init {
        rootView.findViewById<LinearLayout>(R.id.clearContainerLayout)
            .addView(clearView)
        rootView.findViewById<LinearLayout>(R.id.mandatoryContainerLayout)
            .addView(mandatoryView)
        rootView.findViewById<LinearLayout>(R.id.statusContainerLayout)
            .addView(statusSwitcher)

        rootView.findViewById<ImageView>(R.id.dynamicFieldImageView).apply {

            setImageResource(iconResource)
            // The icon starts with the success tint; updateStatusStyle recolours it once
            // initContent applies a status.
            imageTintList = context.resources.getColorStateList(
                R.color.dynamic_field_color_success,
                null
            )
        }
        onViewInflated(rootView)
    }

    /**
     * Shows the accepted value, which applyResource writes only for SUCCESS or INVALID resources.
     */
    open val successValueText: String?
        get() = fieldRecord.value

    /**
     * Shows the last received value, which applyResource writes for every resource, including
     * failed ones.
     */
    open val failValueText: String?
        get() = fieldRecord.fieldValue.value

    abstract val iconResource: Int
    abstract val placeholderText: String?
    abstract val defaultValueText: String?

    abstract fun createValueSource(it: View): LiveData<Resource<String>>

    open fun onViewInflated(view: View) {}

    open fun onBeforeClear(view: View) {}

    open fun onFieldCleared(view: View) {}

    open val successSecondaryText: String?
        get() = null

    open val failSecondaryText: String?
        get() = null

    open fun onFieldBound(view: View) {}

    /**
     * By default a retry re-emits the pending value as a success, so onChangedAction runs again
     * with the same data; a null value is sent as "".
     */
    open fun createRetryData(it: View): LiveData<Resource<String>> {
        return liveData {
            emit(Resource.success(fieldRecord.fieldValue.value ?: ""))
        }
    }

    /**
     * Clearing reuses the normal data path: an empty success goes through applyResource, so it is
     * checked against the mandatory rule or passed to onChangedAction like any typed value.
     */
    private fun updateStatusClearView(value: View) {
        val fieldClearTitle = clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView)
        fieldClearTitle.setOnClickListener {
            onFocusLiveData.postValue(fieldRecord)
            onBeforeClear(value)
            applyResource(
                value,
                Resource.success(
                    ""
                )
            )
            onFieldCleared(value)
        }
    }

    private fun updateStatusReceiverLiveData(value: View) {
        // Every call asks the subclass for a fresh source and observes it for as long as
        // viewLifecycleOwner lives.
        val result = createValueSource(value)
        result.observe(viewLifecycleOwner) { dataResource: Resource<String> ->
            applyResource(value, dataResource)
        }
    }

    private fun updateStatusFocusView(value: View) {
        // Every row observes the same LiveData, so posting one record deactivates all other rows
        // and activates only the row whose id matches.
        onFocusLiveData.observe(viewLifecycleOwner) { fieldRecordCulled ->
            val isActive = fieldRecordCulled.id == fieldRecord.id
            value.findViewById<LinearLayout>(R.id.dynamicFieldContainer)
                .isActivated = isActive
            value.findViewById<TextView>(R.id.dynamicFieldValueTextView)
                .isActivated = isActive
            value.findViewById<ImageView>(R.id.dynamicFieldImageView)
                .isActivated = isActive
        }
    }

    /**
     * The container, icon and value text react the same way: they take focus and then open the
     * value source.
     */
    private fun updateStatusTouchListeners(value: View) {
        value.findViewById<LinearLayout>(R.id.dynamicFieldContainer)
            .setOnClickListener {
                onFocusLiveData.postValue(fieldRecord)
                updateStatusReceiverLiveData(value)
            }
        value.findViewById<ImageView>(R.id.dynamicFieldImageView)
            .setOnClickListener {
                onFocusLiveData.postValue(fieldRecord)
                updateStatusReceiverLiveData(value)
            }
        value.findViewById<TextView>(R.id.dynamicFieldValueTextView)
            .setOnClickListener {
                onFocusLiveData.postValue(fieldRecord)
                updateStatusReceiverLiveData(value)
            }
    }

    private fun updateStatusFocusChangedListener(value: View) {
        // Focus gained without a tap only moves the highlight; it does not open the value source.
        value.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                onFocusLiveData.postValue(fieldRecord)
            }
        }
    }

    private fun updateStatusTitle(value: View) {
        val fieldTitle = value.findViewById<TextView>(R.id.dynamicFieldTitleTextView)
        // A null or empty title removes the title view from the layout instead of leaving a blank
        // line.
        if (!TextUtils.isEmpty(fieldRecord.title)) {
            fieldTitle.text = fieldRecord.title
            fieldTitle.visibility = View.VISIBLE
        } else {
            fieldTitle.visibility = View.GONE
        }
    }

    private fun showErrorStatus(value: View, status: Status, message: String?) {
        val container = value.findViewById<LinearLayout>(R.id.dynamicFieldErrorContainer)
        // The error container is looked up with a null check, so a layout without it skips error
        // display entirely.
        if (container != null) {
            // Invalid shows no error panel; only Fail, Abort and Mandatory do, and of those only
            // Fail offers the retry action.
            container.visibility =
                if (status === Status.Fail || status === Status.Abort || status === Status.Mandatory) View.VISIBLE else View.GONE
            container.findViewById<TextView>(R.id.dynamicFieldErrorTextView).text = message
            val fieldErrorAction = container.findViewById<TextView>(R.id.dynamicFieldTryAgainTextView)
            fieldErrorAction.visibility =
                if (status === Status.Abort || status === Status.Mandatory) View.GONE else View.VISIBLE
            fieldErrorAction.text = getResString(R.string.fieldUploadAgain)
            // Retry shows Progress at once, then feeds whatever createRetryData emits back through
            // applyResource.
            fieldErrorAction.setOnClickListener {
                onFocusLiveData.postValue(fieldRecord)
                updateStatus(Status.Progress)
                val result = createRetryData(value)
                result.observe(viewLifecycleOwner) { dataResource: Resource<String> ->
                    applyResource(value, dataResource)
                }
            }
        }
    }

    /**
     * Picks between a fail and a success style. Within each, a "has value" look uses the value
     * text, a normal typeface and the plain colour, while an "empty" look uses the placeholder, a
     * bold typeface and the "always" colour. For example, Fail with value "abc" shows
     * failValueText with the fail background, but Fail with an empty value shows the placeholder
     * with the always_fail background.
     */
    open fun updateStatusStyle(view: View, status: Status) {
        val iconView = view.findViewById<ImageView>(R.id.dynamicFieldImageView)
        val primaryText = view.findViewById<TextView>(R.id.dynamicFieldValueTextView)
        val secondaryText = view.findViewById<TextView>(R.id.dynamicFieldSecondValueTextView)
        val dynamicFieldContainer = view.findViewById<LinearLayout>(R.id.dynamicFieldContainer)
        when (status) {
            Status.Invalid, Status.Fail, Status.Abort, Status.Mandatory -> {
                val isValueEmpty = TextUtils.isEmpty(fieldRecord.fieldValue.value)
                // The value is shown unless it is empty; an aborted field always shows it
                val hasError = !isValueEmpty || status === Status.Abort
                val iconColor = primaryText.context.resources.getColorStateList(
                    if (hasError) R.color.dynamic_field_color_fail else R.color.dynamic_field_color_always_fail,
                    null
                )
                iconView.imageTintList = iconColor
                primaryText.text = if (hasError) failValueText else placeholderText
                primaryText.typeface = if (hasError) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
                primaryText.setTextColor(iconColor)
                dynamicFieldContainer.setBackgroundResource(
                    if (hasError) R.drawable.dynamic_field_background_fail
                    else R.drawable.dynamic_field_background_always_fail
                )
                // The secondary line is hidden whenever the subclass returns null, so a stale text
                // from an earlier status never stays visible.
                val secondaryValue = failSecondaryText
                if (secondaryValue != null) {
                    secondaryText.text = secondaryValue
                    secondaryText.setTextColor(iconColor)
                    secondaryText.visibility = View.VISIBLE
                } else {
                    secondaryText.visibility = View.GONE
                }
            }
            else -> {
                // This branch tests the accepted value rather than the pending one, so a field
                // whose value was never accepted shows the placeholder here.
                val isValueEmpty = TextUtils.isEmpty(fieldRecord.value)
                val isSuccess = !isValueEmpty || status === Status.Abort
                val iconColor = primaryText.context.resources.getColorStateList(
                    if (isSuccess) R.color.dynamic_field_color_success else R.color.dynamic_field_color_always_success,
                    null
                )
                iconView.imageTintList = iconColor
                primaryText.text = if (isSuccess) successValueText else placeholderText
                primaryText.typeface = if (isSuccess) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
                primaryText.setTextColor(iconColor)
                dynamicFieldContainer.setBackgroundResource(
                    if (isSuccess) R.drawable.dynamic_field_background_success
                    else R.drawable.dynamic_field_background_always_success
                )
                val secondaryValue = successSecondaryText
                if (secondaryValue != null) {
                    secondaryText.text = secondaryValue
                    secondaryText.setTextColor(iconColor)
                    secondaryText.visibility = View.VISIBLE
                } else {
                    secondaryText.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Copies id and value into fieldValue before the first style pass, because the clear button
     * and the fail style read fieldValue.
     */
    override fun initContent() {
        fieldRecord.fieldValue.id = fieldRecord.id
        fieldRecord.fieldValue.value = fieldRecord.value
        updateStatusTitle(rootView)
        // A record without a status is styled as None, which takes the success branch of
        // updateStatusStyle.
        updateStatusViews(rootView, fieldRecord.status ?: Status.None)
        updateStatusClearView(rootView)
        updateStatusFocusView(rootView)
        updateStatusTouchListeners(rootView)
        updateStatusFocusChangedListener(rootView)
        // The subclass hook runs last, after every listener and style is in place.
        onFieldBound(rootView)
    }

    override fun getContainerView(): View {
        return rootView
    }

    fun applyResource(view: View, dataResource: Resource<String>) {
        // Stored before the status is checked, so even a failed value stays visible in
        // failValueText and enables the clear button.
        fieldRecord.fieldValue.value = dataResource.data
        when (dataResource.status) {
            Resource.Status.SUCCESS, Resource.Status.INVALID -> {
                fieldRecord.value = fieldRecord.fieldValue.value
                // The row is restyled at once with the new value, before onChangedAction has
                // answered.
                updateStatusViews(view, Status.Progress)
                // A mandatory field left empty never reaches onChangedAction; it goes straight to
                // the Mandatory error.
                if (isMandatoryEmpty()) {
                    applyStatus(view, Status.Mandatory, getResString(R.string.fieldIsMandatory))
                } else {
                    updateStatus(Status.Progress)
                    val result = onChangedAction.invoke(fieldRecord)
                    result.observe(viewLifecycleOwner) { nextStatus: Status ->
                        // A successful change of invalid data is still shown as invalid
                        val resultStatus =
                            if (nextStatus === Status.Success && dataResource.status === Resource.Status.INVALID) {
                                Status.Invalid
                            } else {
                                nextStatus
                            }
                        // The upload-failed message is passed for every result but appears only
                        // when the status opens the error panel, such as Fail.
                        applyStatus(
                            view,
                            resultStatus,
                            getResString(R.string.fieldUploadFailed)
                        )
                    }
                }
            }
            else -> {
                // ABORT becomes Abort, which hides the retry action; any other status becomes
                // Fail. For example, a resource with status ABORT and no message shows the
                // upload-failed text without a retry link.
                val message = dataResource.message ?: getResString(R.string.fieldUploadFailed)
                val status = when (dataResource.status) {
                    Resource.Status.ABORT -> Status.Abort
                    else -> Status.Fail
                }
                applyStatus(view, status, message)
            }
        }
    }

    /**
     * Order matters: the status is recorded first, then the row is restyled, and finally the error
     * panel is shown or hidden for the same status.
     */
    private fun applyStatus(
        value: View,
        status: Status,
        message: String?
    ) {
        updateStatus(status)
        updateStatusViews(value, status)
        showErrorStatus(value, status, message)
    }

    private fun updateStatusViews(value: View, status: Status) {
        // Clearing is enabled only while the pending value is non-empty, and the clear label is
        // refreshed from defaultValueText on every pass.
        setClearEnabled(!TextUtils.isEmpty(fieldRecord.fieldValue.value))
        setClearText(defaultValueText)
        updateStatusStyle(value, status)
    }
}
