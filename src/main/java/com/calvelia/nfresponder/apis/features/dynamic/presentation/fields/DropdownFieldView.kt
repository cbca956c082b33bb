/*
 * Renders a single-choice dropdown form field: a tappable row shows the chosen value and opens a
 * SingleSelectFragmentDialog on the activity's fragment back stack. initContent copies the loaded
 * value into fieldRecord.fieldValue, works out the selected index from the record's values, and
 * wires up the focus, clear and selection handlers. A selection, a retry, or clearing a
 * non-mandatory field sets Progress and calls onChangedAction. Each status emitted by the returned
 * LiveData goes to applyStatus, which recolours the row and shows or hides the error area through
 * showError. An empty mandatory field is shown as Mandatory without calling the callback.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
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
import androidx.lifecycle.Observer
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.SingleSelectFragmentDialog
import app.dimens.ActivityHelper
import app.form.fields.CameraLauncher
import util2.StringResolver

class DropdownFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    resultLauncher: CameraLauncher,
): AbstractDynamicFieldView(context, parent, viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher) {

    /**
     * Inflated without attaching to parent; getContainerView hands it to the caller. The base
     * class's mandatory marker, status switcher and clear view go into their placeholder
     * containers once, at construction.
     */
    private val root: View =
        LayoutInflater.from(context).inflate(R.layout.dynamic_field_dropdown, parent, false).apply {
            findViewById<LinearLayout>(R.id.mandatoryContainerLayout)
                .addView(getMandatoryView())

            findViewById<LinearLayout>(R.id.statusContainerLayout)
                .addView(getStatusSwitcher())

            findViewById<LinearLayout>(R.id.clearContainerLayout)
                .addView(getClearView())

        }

    override fun initContent() {
        val dynamicFieldTextView = root.findViewById<TextView>(R.id.dynamicFieldTextView)
        dynamicFieldTextView.text = ""
        val dynamicFieldLinearLayout = root.findViewById<LinearLayout>(R.id.dynamicFieldLinearLayout)
        // The text and icon start with the success colours until a status is applied.
        dynamicFieldTextView.setTextColor(getContext2().resources.getColorStateList(R.color.dynamic_field_color_success, null))
        val showPopupImageView = root.findViewById<ImageView>(R.id.showPopupImageView)
        showPopupImageView.setImageTintList(getContext2().resources.getColorStateList(R.color.dynamic_field_color_success, null))
        val dynamicFieldSpinnerTitle = root.findViewById<TextView>(R.id.dynamicFieldSpinnerTitle)

        dynamicFieldSpinnerTitle.setText(fieldRecord.title ?: "")

        // Every field shares this LiveData, so when the focused record changes, only the view
        // whose record id matches stays activated and every other field is deactivated.
        getOnFocusLiveData().observe(getViewLifecycleOwner(), Observer {
            val isActivated = it.id == fieldRecord.id
            dynamicFieldTextView.setActivated(isActivated)
            dynamicFieldLinearLayout.setActivated(isActivated)
            showPopupImageView.setActivated(isActivated)
        })

        // shift focus to this one
        dynamicFieldTextView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Publishing this record through the shared LiveData is what deactivates the other
                // fields.
                getOnFocusLiveData().setValue(fieldRecord)
            }
        }

        // initialise from the loaded value. if sending new values, then this is overriden
        fieldRecord.fieldValue.value = fieldRecord.value
        fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
        // Null when the record has no value or no values list; selectedValues then keeps what was
        // loaded. With value "B" in values [A, B, C], the index is 1, so the text shows "B" and
        // selectedValues becomes "1". A value not in the list gives -1, which leaves the text
        // empty but still writes "-1".
        val index = findSelectedIndex()
        if (index != null) {
            if (index > -1) {
                dynamicFieldTextView.text = fieldRecord.value
            }
            // always override
            fieldRecord.selectedValues = index.toString()
            fieldRecord.fieldValue.selectedValues = index.toString()
        }

        // Configures the clear view that was already placed in clearContainerLayout during
        // construction.
        createClearView(dynamicFieldTextView, showPopupImageView, dynamicFieldLinearLayout)

        // The dialog is built once per initContent and reused on every tap. It receives
        // fieldRecord itself, so onSelectionChanged reads the choice back from fieldRecord.value.
        val fragment = SingleSelectFragmentDialog(getContext2(), fieldRecord, object : SingleSelectFragmentDialog.SelectionCallback {
            // Dismissal only hides the keyboard and checks the mandatory rule; unlike
            // onCloseRequested, it does not pop the back stack.
            override fun onDismissed() {
                ActivityHelper.helper.hideKeyboard(getResultLauncher().activity)
                showMandatoryError()
            }

            override fun onCloseRequested() {
                getResultLauncher().supportFragmentManager?.popBackStack()
                ActivityHelper.helper.hideKeyboard(getResultLauncher().activity)

                showMandatoryError()
            }

            override fun onSelectionChanged() {
                dynamicFieldTextView.text = fieldRecord.value
                ActivityHelper.helper.hideKeyboard(getResultLauncher().activity)
                getResultLauncher().supportFragmentManager?.popBackStack()
                // Progress is shown before the callback runs; the callback's LiveData then drives
                // applyStatus for each status it emits.
                updateStatus(Status.Progress)
                refreshClearTint()

                getOnChangedAction().invoke(fieldRecord).observe(getViewLifecycleOwner(), Observer {
                    applyStatus(
                        it,
                        dynamicFieldTextView,
                        showPopupImageView,
                        dynamicFieldLinearLayout
                    )
                })
            }

            // Only an empty mandatory field changes state here. applyStatus calls
            // updateStatus(Mandatory) itself, so Mandatory is the last status recorded, not Fail.
            private fun showMandatoryError() {
                if (isMandatoryEmpty()) {
                    updateStatus(Status.Fail)
                    applyStatus(
                        Status.Mandatory,
                        dynamicFieldTextView,
                        showPopupImageView,
                        dynamicFieldLinearLayout
                    )
                }
            }

        })
        // A tap claims focus, activates all three views at once, and adds the dialog into
        // mainContentContainer with a back-stack entry, so the popBackStack calls in the callbacks
        // remove it. If supportFragmentManager is null, nothing opens.
        dynamicFieldLinearLayout.setOnClickListener {
            getOnFocusLiveData().setValue(fieldRecord)
            dynamicFieldTextView.setActivated(true)
            dynamicFieldLinearLayout.setActivated(true)
            showPopupImageView.setActivated(true)
            getResultLauncher().supportFragmentManager?.beginTransaction()
                ?.add(R.id.mainContentContainer, fragment, "SingleSelectFragmentDialog")
                ?.addToBackStack("SingleSelectFragmentDialog")
                ?.commit()
        }
    }

    override fun getContainerView(): View {
        return root
    }

    /**
     * Clearing sets value to "" and selectedValues to "-1" on both the record and its fieldValue,
     * using the same -1 that findSelectedIndex returns for "not found".
     */
    private fun createClearView(autoCompleteTextView: TextView, showPopupImageView: ImageView, dynamicFieldLinearLayout: LinearLayout): View {
        val clearView = getClearView()

        val clearTextView = clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView)

        clearTextView.setTextColor(clearTextView.getContext().getResources().getColorStateList(R.color.dropdown_clear_tint, null))
        // Enabled only while a value exists; refreshClearTint applies the same rule after later
        // changes.
        clearTextView.isEnabled = !TextUtils.isEmpty(fieldRecord.value)
        setClearText(getResString(R.string.clearSelection))
        clearTextView.setOnClickListener { v ->
            getOnFocusLiveData().setValue(fieldRecord)
            fieldRecord.selectedValues = "-1"
            fieldRecord.fieldValue.selectedValues = "-1"
            fieldRecord.value = ""
            fieldRecord.fieldValue.value = ""
            autoCompleteTextView.text = ""
            clearTextView.isEnabled = false
            refreshClearTint()

            // Clearing a mandatory field reports Mandatory without calling the change callback,
            // while an optional field sends the empty value through the callback.
            if (isMandatoryEmpty()) {
                updateStatus(Status.Fail)
                applyStatus(
                    Status.Mandatory,
                    autoCompleteTextView,
                    showPopupImageView,
                    dynamicFieldLinearLayout
                )
            } else {
                updateStatus(Status.Progress)
                getOnChangedAction().invoke(fieldRecord).observe(getViewLifecycleOwner(), Observer {
                    applyStatus(
                        it,
                        autoCompleteTextView,
                        showPopupImageView,
                        dynamicFieldLinearLayout
                    )
                })
            }
        }

        return clearView
    }

    /**
     * @return the index of the item selected, -1 if it is not among the values,
     * or null if there is no value or no values
     */
    private fun findSelectedIndex(): Int? {

        val valueTitle = fieldRecord.value ?: return null

        val values = fieldRecord.values ?: return null

        // The first entry whose value equals the record's value wins, so duplicate entries resolve
        // to the earliest index.
        for ((index, value) in values.withIndex()) {
            if (value.value == valueTitle) {
                return index
            }
        }
        // everything above null means an index
        return -1
    }

    /**
     * Fail and Mandatory use the fail colours and background; every other status, including
     * Progress and None, uses the success ones.
     */
    private fun applyStatus(
        status: Status,
        autoCompleteTextView: TextView,
        showPopupImageView: ImageView,
        dynamicFieldLinearLayout: LinearLayout,
    ) {
        updateStatus(status)
        when(status) {
            Status.Fail, Status.Mandatory -> {
                autoCompleteTextView.setTextColor(getContext2().resources.getColorStateList(R.color.dynamic_field_color_fail, null))
                dynamicFieldLinearLayout.setBackgroundResource(R.drawable.dynamic_field_background_fail)
            }
            else -> {
                autoCompleteTextView.setTextColor(getContext2().resources.getColorStateList(R.color.dynamic_field_color_success, null))
                dynamicFieldLinearLayout.setBackgroundResource(R.drawable.dynamic_field_background_success)
            }
        }

        // Only Success tints the popup icon tealish; every other status, including Progress, gives
        // light_red.
        showPopupImageView.setImageTintList(getContext2().resources.getColorStateList(if (status == Status.Success) R.color.tealish else R.color.light_red, null))

        // always showing it as active
        autoCompleteTextView.setActivated(true)
        dynamicFieldLinearLayout.setActivated(true)
        showPopupImageView.setActivated(true)
        // The mandatory text is chosen only for Mandatory. Every other status passes
        // fieldUploadFailed, but showError hides the container unless the status is Fail or
        // Mandatory.
        showError(
            autoCompleteTextView,
            showPopupImageView,
            dynamicFieldLinearLayout,
            status,
            StringResolver.resolve(
                getContext2(),
                if(status == Status.Mandatory) R.string.fieldIsMandatory else R.string.fieldUploadFailed
            )
        )

    }

    private fun showError(
        autoCompleteTextView: TextView,
        showPopupImageView: ImageView,
        dynamicFieldLinearLayout: LinearLayout,
        status: Status,
        errorUpload: String,
    ) {
        val dynamicFieldErrorContainer =
            root.findViewById<LinearLayout>(R.id.dynamicFieldErrorContainer)
        // If the layout has no error container, the error display and retry wiring are skipped
        // entirely.
        if (dynamicFieldErrorContainer != null) {
            dynamicFieldErrorContainer.visibility =
                if (status == Status.Fail || status == Status.Mandatory) View.VISIBLE else View.GONE
            val dynamicFieldErrorTextView =
                dynamicFieldErrorContainer.findViewById<TextView>(R.id.dynamicFieldErrorTextView)
            dynamicFieldErrorTextView.text = errorUpload
            val dynamicFieldTryAgainTextView =
                dynamicFieldErrorContainer.findViewById<TextView>(R.id.dynamicFieldTryAgainTextView)
            // mandatory shows the exact same error but hides the retry
            dynamicFieldTryAgainTextView.visibility = if (status == Status.Mandatory) View.INVISIBLE else View.VISIBLE
            dynamicFieldTryAgainTextView.text = StringResolver.resolve(getContext2(), R.string.fieldUploadAgain)
            // Retry sends the current fieldRecord unchanged. Each applyStatus call sets this
            // listener again, replacing the previous one.
            dynamicFieldTryAgainTextView.setOnClickListener {

                getOnFocusLiveData().setValue(fieldRecord)
                updateStatus(Status.Progress)
                refreshClearTint()

                getOnChangedAction().invoke(fieldRecord).observe(getViewLifecycleOwner(), Observer {
                    applyStatus(
                        it,
                        autoCompleteTextView,
                        showPopupImageView,
                        dynamicFieldLinearLayout
                    )
                })
            }
        }
    }

    private fun refreshClearTint() {
        // Looked up from root by id; this is the same view that getClearView placed into the clear
        // container.
        val clearView = root.findViewById<TextView>(R.id.dynamicFieldClearTextView)

        clearView.setTextColor(
            clearView.getContext().getResources().getColorStateList(R.color.dropdown_clear_tint, null))

        // The dialog writes the selection into fieldRecord.value before this runs, so the button
        // enables as soon as a value is chosen.
        clearView.isEnabled = !TextUtils.isEmpty(fieldRecord.value)
    }
}
