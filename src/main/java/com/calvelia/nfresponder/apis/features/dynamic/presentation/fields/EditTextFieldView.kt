/*
 * Shows one editable form field and sends its text back through the shared callbacks. The
 * constructor inflates the layout and places the base view's mandatory marker and status switcher
 * into it. initContent then loads the record, sets keyboard filters and wires the listeners. When
 * the field loses focus, the typed text is written into the record and passed to onChangedAction.
 * The returned status LiveData then colours the title and shows or hides the error and retry row.
 * Each field shares onFocusLiveData: touching or focusing this field publishes its record, and any
 * other field showing a different id clears its own focus.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import app.forms.LowercaseInputFilter
import app.form.fields.CameraLauncher
import util2.StringResolver

open class EditTextFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    resultLauncher: CameraLauncher
) :
    AbstractDynamicFieldView(
        context,
        parent,
        viewLifecycleOwner,
        onFocusLiveData,
        onChangedAction,
        resultLauncher
    ) {

    /**
     * Used only when the record has a maxlength that does not parse as an Int: "abc" gives 100,
     * "20" gives 20, and a null maxlength adds no length filter at all. Subclasses can override
     * it.
     */
    open val maxLength: Int
        get() = 100
    private val titleLayout: TextInputLayout
    protected val editTextField: TextInputEditText
    private val rootView: View

    /**
     * Runs before initContent, so mandatoryView and statusSwitcher from the base class are already
     * in the layout when content is loaded.
     */
    init {
        rootView = LayoutInflater.from(context)
            .inflate(R.layout.dynamic_field_edittext, parent, false)

        titleLayout = rootView.findViewById(R.id.dynamicFieldEditTextTitle)
        editTextField = rootView.findViewById(R.id.dynamicFieldEditTextValue)

        rootView.findViewById<LinearLayout>(R.id.mandatoryContainerLayout).addView(mandatoryView)
        rootView.findViewById<LinearLayout>(R.id.statusContainerLayout).addView(statusSwitcher)
    }


    override fun getContainerView(): View = rootView
    override fun initContent() {
        fieldRecord.fieldValue.id = fieldRecord.id
        // A null value is stored as "" so the notChanged check in the focus listener compares
        // against "". Leaving an empty field untouched therefore counts as unchanged.
        fieldRecord.fieldValue.value = fieldRecord.value ?: ""
        editTextField.setText(fieldRecord.value)

        // Keyboard restrictions configured on the field
        fieldRecord.extenders?.forEach {

            // Extender values must match exactly, and unknown values are ignored. Filters are
            // appended rather than replaced, so several extenders stack. "numbers" overwrites
            // inputType, so the last matching one wins.
            when (it.value) {
                "uppercaseletters" -> {
                    editTextField.filters += InputFilter.AllCaps()
                }

                "lowercaseletters" -> {
                    editTextField.filters += LowercaseInputFilter()
                }

                "numbers" -> {
                    editTextField.inputType =
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
            }
        }

        fieldRecord.maxlength?.let { maxLenString ->
            maxLenString.toIntOrNull().also {
                // The Int? from toIntOrNull is passed in as it, so a parse failure falls back to
                // maxLength instead of skipping the filter.
                editTextField.filters += InputFilter.LengthFilter(it ?: maxLength)

            }
        }

        titleLayout.hint = fieldRecord.title?.let { sanitizeTitle(it) }


        // Ids are compared, not objects, so re-publishing this same record never clears this
        // field's focus.
        onFocusLiveData.observe(
            viewLifecycleOwner,
            Observer { focusedField ->
                if (focusedField.id != fieldRecord.id) {
                    editTextField.clearFocus()
                }
            })

        // Returning false leaves the touch unconsumed, so the edit text still handles it normally
        // and takes focus.
        editTextField.setOnTouchListener { view, motionEvent ->
            onFocusLiveData.value = fieldRecord
            false
        }

        // Runs on both gaining and losing focus, and the text is copied into the record in both
        // cases.
        editTextField.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                onFocusLiveData.value = fieldRecord
            }
            // Must be computed before fieldValue.value is overwritten below; afterwards the two
            // would always be equal.
            val notChanged =
                editTextField.text.toString() == fieldRecord.fieldValue.value.toString()
            fieldRecord.fieldValue.value = editTextField.text.toString()
            fieldRecord.value = fieldRecord.fieldValue.value
            if (!hasFocus) {
                // An empty mandatory field is still sent to onChangedAction, but its returned
                // status is not observed. The UI stays at Mandatory, because applyStatus also
                // calls updateStatus with Mandatory after Fail.
                if (isMandatoryEmpty()) {
                    updateStatus(Status.Fail)
                    val targetView = getContainerView()
                    applyStatus(targetView, Status.Mandatory)
                    onChangedAction.invoke(fieldRecord)
                } else if (!notChanged) {
                    updateStatus(Status.Progress)
                    val statusData = onChangedAction.invoke(fieldRecord)
                    val targetView = getContainerView()
                    // Each changed blur adds an observer to the newly returned LiveData, bound to
                    // the view lifecycle.
                    statusData.observe(viewLifecycleOwner, Observer { status ->
                        applyStatus(targetView, status)
                    })
                }
            }
            // The activated state on the container, title and text follows focus so the layout can
            // style the focused field.
            getContainerView().findViewById<LinearLayout>(R.id.dynamicFieldEditTextContainer).isActivated =
                hasFocus
            titleLayout.isActivated = hasFocus
            editTextField.isActivated = hasFocus
        }
    }

    /**
     * Fail and Mandatory use the fail background and hint colour; every other status, Progress
     * included, uses the success style. The message is always chosen: fieldIsMandatory for
     * Mandatory, fieldUploadFailed otherwise. showErrorMessage then hides it for any status other
     * than these two.
     */
    private fun applyStatus(targetView: View, status: Status) {
        updateStatus(status)
        val titleLayout: TextInputLayout =
            targetView.findViewById(R.id.dynamicFieldEditTextTitle)
        when (status) {
            Status.Fail, Status.Mandatory -> {
                titleLayout.setBackgroundResource(R.drawable.dynamic_field_background_fail)
                titleLayout.setHintTextColor(
                    context.resources.getColorStateList(
                        R.color.dynamic_field_color_fail,
                        null
                    )
                )
            }


            else -> {
                titleLayout.setBackgroundResource(R.drawable.dynamic_field_background_success)
                titleLayout.setHintTextColor(
                    context.resources.getColorStateList(
                        R.color.dynamic_field_color_success,
                        null
                    )
                )
            }
        }


        val errorMessageResId: Int
        if (status == Status.Mandatory) {
            errorMessageResId = R.string.fieldIsMandatory
        } else {
            errorMessageResId = R.string.fieldUploadFailed
        }

        showErrorMessage(
            targetView,
            status,
            StringResolver.resolve(context, errorMessageResId)
        )
    }

    private fun showErrorMessage(targetView: View, status: Status, message: String) {
        val errorMessageContainer: LinearLayout? =
            targetView.findViewById(R.id.dynamicFieldErrorContainer)
        // If the layout has no error container, no message or retry button is shown.
        errorMessageContainer?.let { container ->
            val edit = status == Status.Fail || status == Status.Mandatory
            container.visibility = if (edit) View.VISIBLE else View.GONE
            val errorTextView: TextView =
                container.findViewById(R.id.dynamicFieldErrorTextView)
            errorTextView.text = message
            val tryAgainTextView: TextView =
                container.findViewById(R.id.dynamicFieldTryAgainTextView)
            // INVISIBLE keeps the row's space for Mandatory, where a retry makes no sense; for
            // Fail the retry is shown.
            tryAgainTextView.visibility =
                if (status == Status.Mandatory) View.INVISIBLE else View.VISIBLE
            tryAgainTextView.text = StringResolver.resolve(context, R.string.fieldUploadAgain)
            // Replaced on every applyStatus call. A click resends the current record with Progress
            // and feeds the new result back through applyStatus.
            tryAgainTextView.setOnClickListener {
                onFocusLiveData.value = fieldRecord
                updateStatus(Status.Progress)
                val statusData = onChangedAction.invoke(fieldRecord)
                statusData.observe(viewLifecycleOwner, Observer { status2 ->
                    applyStatus(targetView, status2)
                })
            }
        }
    }
}
