/*
 * Shows a checkbox form field bound to a FieldRecord and stores its state in both record.value and
 * fieldValue.value as the strings "true" or "false". The root layout is inflated when the view is
 * built. initContent then restores the saved state and wires the listeners. Each change sets
 * Progress, hands the record to onChangedAction and observes the returned Status, which
 * updateCheckboxStatus turns into a tint and an error row. The shared onFocusLiveData links
 * fields: a touch here posts this record, and every field's observer activates only the one whose
 * id matches.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import app.form.fields.CameraLauncher
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import util2.StringResolver

/**
 * A [AbstractDynamicFieldView] implementation that encapsulates checkbox field behaviour.
 */
class CheckboxFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    resultLauncher: CameraLauncher
) : AbstractDynamicFieldView(
    context,
    parent,
    viewLifecycleOwner,
    onFocusLiveData,
    onChangedAction,
    resultLauncher,
) {

    /**
     * Assigned only inside initContent, so the clear button and onCheckedChanged must not run
     * before initContent has been called.
     */
    private lateinit var checkBox: CheckBox

    /**
     * Inflated with attachToParent false so the container decides placement; the base class's
     * mandatoryView and statusSwitcher are added into their placeholders at construction.
     */
    private val rootView: View =
        LayoutInflater
            .from(context)
            .inflate(
                R.layout.dynamic_field_checkbox,
                parent,
                false
            )
            .also {
                // The mandatory field reference button
                it.findViewById<LinearLayout>(R.id.mandatoryContainerLayout)
                    .addView(mandatoryView)
                // The status switcher
                it.findViewById<LinearLayout>(R.id.statusContainerLayout)
                    .addView(statusSwitcher)
            }

    override fun initContent() {
        // Keep the id of the input in the record
        fieldRecord.fieldValue.id = fieldRecord.id
        // A null record value defaults to "false", so fieldValue always holds a boolean string,
        // even for a field that was never answered.
        fieldRecord.fieldValue.value = fieldRecord.value ?: "false"
        rootView
            .findViewById<CheckBox>(R.id.dynamicFieldCheckboxValue)
            .apply {
                setOnCheckedChangeListener(::ignoreCheckChange)
                // Kotlin's toBoolean is true only for "true" in any letter case; "yes" or "1"
                // restores as unchecked.
                isChecked = fieldRecord.value?.toBoolean() ?: false
                text = fieldRecord.title
                context.resources.getColorStateList(R.color.dropdown_filter_tint, null)
                buttonTintList = context.resources.getColorStateList(R.color.checkbox_filter_success_tint, null)
                this@CheckboxFieldView.checkBox = this
            }
            .apply {
                // Returning false lets the touch continue to the checkbox's own handling, so the
                // tap still toggles it.
                setOnTouchListener() { _, _ ->
                    // Notify row focus
                    onFocusLiveData.postValue(fieldRecord)
                    this.isActivated = true
                    false // Return false to allow other listeners to process the event
                }
            }
            .apply {
                // Bound to viewLifecycleOwner, so the observer is dropped when that lifecycle is
                // destroyed.
                onFocusLiveData.observe(viewLifecycleOwner, CheckboxChangeObserver{ anyRecord ->
                    // Activated only while this field has the focus
                    isActivated = anyRecord.id == fieldRecord.id
                })
            }
            .apply {
                setOnCheckedChangeListener(::onCheckedChanged)
            }
        clearView
            .setOnClickListener {
                // If the box was checked, this assignment runs onCheckedChanged right away, which
                // stores "false" and submits. The branch below then runs only when the box was
                // already unchecked but fieldValue still held a value other than "false".
                this@CheckboxFieldView.checkBox.isChecked = false
                if(!"false".equals(fieldRecord.fieldValue.value, true)) {
                    fieldRecord.fieldValue.value = "false"
                    updateStatus(Status.Progress)
                    // Each submission adds a new observer to the LiveData that onChangedAction
                    // returns.
                    onChangedAction(fieldRecord).observe(viewLifecycleOwner, CheckboxChangeObserver { reset->
                        updateCheckboxStatus(checkBox, reset)
                    })
                }
            }
    }

    override fun getContainerView() = rootView

    /**
     * Updates the control state based on the validation result.
     * @param status [Status] The outcome of the last action.
     */
    private fun updateCheckboxStatus(checkbox: CheckBox, status: Status) {
        updateStatus(status)
        when(status) {
            // Fail and Mandatory get the fail tint; Success, Progress and any other status get the
            // success tint.
            Status.Fail, Status.Mandatory -> {
                // Fail and Mandatory share the same color.
                checkbox.buttonTintList = this.context.resources.getColorStateList(R.color.checkbox_filter_fail_tint, null)
            }
            else -> {
                checkbox.buttonTintList = this.context.resources.getColorStateList(R.color.checkbox_filter_success_tint, null)
            }
        }
        // The message is set even when the container ends up hidden; Mandatory picks
        // fieldIsMandatory and every other status picks fieldUploadFailed.
        showErrorMessage(
            checkbox,
            status,
            StringResolver.resolve(
                context,
                if (status == Status.Mandatory)
                    R.string.fieldIsMandatory
                else R.string.fieldUploadFailed)
        )
    }

    /**
     * Shows or hides the error message in checkbox control.
     * @param status [Status] The outcome of the last action.
     */
    private fun showErrorMessage(checkBox: CheckBox, status: Status, message: String) {
        // The safe call skips the whole error update if the layout has no error container.
        rootView.findViewById<LinearLayout>(R.id.dynamicFieldErrorContainer)?.let { errorContainer ->
            errorContainer.visibility = if (status == Status.Fail || status == Status.Mandatory) View.VISIBLE else View.GONE
            errorContainer.findViewById<TextView>(R.id.dynamicFieldErrorTextView).text = message
            errorContainer.findViewById<TextView>(R.id.dynamicFieldTryAgainTextView).let { tryAgainTextView ->
                tryAgainTextView.visibility = if (status == Status.Mandatory) View.INVISIBLE else View.VISIBLE
                tryAgainTextView.text = StringResolver.resolve(context, R.string.fieldUploadAgain)
                // Replaced on every status update, so only the latest retry handler is active.
                tryAgainTextView.setOnClickListener {
                    // Retry validation by sending the current value back
                    onFocusLiveData.postValue(fieldRecord)
                    updateStatus(Status.Progress)
                    onChangedAction(fieldRecord).observe(
                        viewLifecycleOwner,
                        CheckboxChangeObserver { resetStatus ->
                            updateCheckboxStatus(checkBox, resetStatus)
                        }
                    )

                }
            }
        }
    }

    /**
     * Observer relaying values to [function].
     */
    private class CheckboxChangeObserver<T>(private val function: (T) -> Unit) : Observer<T> {
        override fun onChanged(data: T) {
            function(data)
        }
    }

    /**
     * No-op listener set while the initial checked state is applied.
     */
    private fun ignoreCheckChange(buttonState: CompoundButton, isChecked: Boolean) {}

    /**
     * Handles check state change and flags field as mandatory when required.
     */
    private fun onCheckedChanged(buttonState: CompoundButton, isChecked: Boolean) {
        checkBox.run {
            // Marks the box active even when the change did not come from a touch.
            isActivated = true
        }
        // Store the new value in the record
        fieldRecord.apply {
            value = isChecked.toString()
            fieldValue.value = isChecked.toString()
        }

        updateStatus(Status.Progress)
        // Comparing with true treats a null isMobileRequired as not required.
        if (fieldRecord.isMandatoryPresented && fieldRecord.isMobileRequired == true) {
            if(isChecked)  {
                onChangedAction(fieldRecord).observe(viewLifecycleOwner, CheckboxChangeObserver { resetStatus ->
                    updateCheckboxStatus(checkBox, resetStatus)
                })
            } else {
                // Unchecking a required box submits without observing the result. Status goes to
                // Fail and then to Mandatory through updateCheckboxStatus, so the field shows the
                // fail tint and the fieldIsMandatory message.
                onChangedAction(fieldRecord)
                updateStatus(Status.Fail)
                // Make sure that the status of the checkbox is set to mandatory
                updateCheckboxStatus(checkBox, Status.Mandatory)
            }
        } else {
            // Boxes that are not required report whatever Status the submission returns.
            onChangedAction(fieldRecord).observe(viewLifecycleOwner, CheckboxChangeObserver { resetStatus ->
                updateCheckboxStatus(checkBox, resetStatus)
            })
        }
    }
}
