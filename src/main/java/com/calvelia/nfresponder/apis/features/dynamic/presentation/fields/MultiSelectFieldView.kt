/*
 * Shows a multi-select form field as a row of removable chips, picked from a
 * MultiSelectFragmentDialog that opens over the main content. initContent wires everything
 * together: the dialog's selection callback rebuilds the chips and calls saveSelection.
 * saveSelection writes the picks into fieldRecord and passes the record to onChangedAction when
 * the mandatory check passes. Each returned LiveData<Status> is observed and fed into applyStatus,
 * which recolours the chips, border and popup icon and shows or hides the error row. The chip
 * close icons, the clear button and the try-again link all lead back to the same save-and-observe
 * path.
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
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.MultiSelectFragmentDialog
import app.dimens.ActivityHelper
import app.form.fields.CameraLauncher
import util2.StringResolver

class MultiSelectFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (record: FieldRecord) -> (LiveData<Status>),
    resultLauncher: CameraLauncher
) : AbstractDynamicFieldView(context, parent, viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher) {


    /**
     * Inflated without attaching to parent. The JvmName keeps this property's getter from clashing
     * on the JVM with the getContainerView override below.
     */
    @get:JvmName("containerViewValue") val containerView: View = LayoutInflater.from(context).inflate(R.layout.dynamic_field_multiselect, parent, false)
    override fun getContainerView(): View = containerView
    /**
     * Replaced in initContent by the dialog's item list, so chip close clicks and saveSelection
     * read the same items the dialog shows.
     */
    private var selectedItems: ArrayList<MultiSelectFragmentDialog.Item> = arrayListOf()
    private val popupIconView: ImageView
    private val selectTextView: TextView

    companion object {}

    //region - Constructor and properties declaration

    init {
        // Puts the mandatory marker, status switcher and clear control from the base class into
        // their slots; the chip area starts with the success background.
        this.containerView.findViewById<LinearLayout>(R.id.mandatoryContainerLayout).addView(mandatoryView)
        this.containerView.findViewById<LinearLayout>(R.id.statusContainerLayout).addView(statusSwitcher)
        this.containerView.findViewById<LinearLayout>(R.id.clearContainerLayout).addView(clearView)
        this.containerView.findViewById<LinearLayout>(R.id.chipGroupContainer).setBackgroundResource(R.drawable.dynamic_field_background_success)
        popupIconView = this.containerView.findViewById(R.id.showPopupImageView)
        selectTextView = this.containerView.findViewById(R.id.selectTextView)
    }

    /**
     * The chip's tag holds its item, so the close listener and the clear button can reach the item
     * from the view alone. Adding any chip enables the clear button.
     */
    private fun addChip(item: MultiSelectFragmentDialog.Item, chipGroup: ChipGroup) {
        clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView).isEnabled = true
        val chip = LayoutInflater.from(context).inflate(R.layout.dynamic_field_custom_chip, null) as Chip
        chip.tag = item
        chip.text = item.entry.value
        chip.isCloseIconVisible = true
        chip.setChipIconTintResource(R.color.tealish)
        chip.isCheckable = false
        containerView.findViewById<ChipGroup>(R.id.chipGroup).addView(chip)
        containerView.invalidate()

        // Removing a chip unselects its item, shows the placeholder text again once no selected
        // item is left, and saves the reduced selection.
        chip.setOnCloseIconClickListener {
            val chipItem = chip.tag as MultiSelectFragmentDialog.Item
            chipItem.isSelected = false
            chipGroup.removeView(chip)
            val selectedItems = this.selectedItems.filter { it.isSelected }
            selectTextView.visibility = if (selectedItems.isNotEmpty()) View.GONE else View.VISIBLE
            saveSelection(this.selectedItems)
        }
    }

    /**
     * Returns true when the mandatory check fails. In that case it records Fail and then applies
     * Mandatory, so callers skip onChangedAction.
     */
    private fun validate(): Boolean {
        val isMandatoryFailed = isMandatoryEmpty()
        if (isMandatoryFailed) {
            updateStatus(Status.Fail)
            applyStatus(Status.Mandatory)
        }
        return isMandatoryFailed
    }

    /**
     * The clear button starts enabled only when the record already has a value.
     */
    private fun setupClearButton(view: View) {
        val clearTextView = clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView)
        clearTextView.setTextColor(clearTextView.context.resources.getColorStateList(R.color.dropdown_clear_tint, null))
        clearTextView.isEnabled = !TextUtils.isEmpty(fieldRecord.value)
        setClearText(getResString(R.string.clearSelection))
        clearTextView.setOnClickListener {
            clearTextView.isEnabled = false
            onFocusLiveData.value = fieldRecord
            val chipGroup = view.findViewById<ChipGroup>(R.id.chipGroup)
            // Items are unselected through the chip tags before the views are removed, because
            // afterwards the tags can no longer be reached.
            for (index in 0..chipGroup.childCount) {
                val chip = chipGroup.getChildAt(index)
                if (chip is Chip) {
                    (chip.tag as MultiSelectFragmentDialog.Item).isSelected = false
                }
            }
            chipGroup.removeAllViews()
            selectTextView.visibility = View.VISIBLE
            // All four stored values are emptied before validate runs, so a mandatory field fails
            // here and is not sent.
            fieldRecord.selectedValues = ""
            fieldRecord.fieldValue.selectedValues = ""
            fieldRecord.value = ""
            fieldRecord.fieldValue.value = ""
            if(!validate()) {
                updateStatus(Status.Progress)
                val status = onChangedAction(fieldRecord)
                status.observe(viewLifecycleOwner) { applyStatus(it) }
            }
        }
    }

    /**
     * Only Success gets the teal and success colours. Fail, Mandatory and Progress all get the red
     * fail colours.
     */
    private fun applyStatus(status: Status) {
        updateStatus(status)
        val chipGroup = containerView.findViewById<ChipGroup>(R.id.chipGroup)
        // This local shadows the containerView property, so the isActivated set further down
        // applies to the chip group container, not the root view.
        val containerView = containerView.findViewById<LinearLayout>(R.id.chipGroupContainer)
        containerView.setBackgroundResource(if (status == Status.Success) R.drawable.dynamic_field_background_success else R.drawable.dynamic_field_background_fail)
        for (index in 0..chipGroup.childCount) {
            val chip = chipGroup.getChildAt(index)
            if (chip is Chip) {
                chip.closeIconTint = context.resources.getColorStateList(if (status == Status.Success) R.color.tealish else R.color.light_red, null)
                chip.chipStrokeColor = context.resources.getColorStateList(if (status == Status.Success) R.color.dynamic_field_multiselect_color_success else R.color.dynamic_field_multiselect_color_fail, null)
                chip.chipBackgroundColor = context.resources.getColorStateList(if (status == Status.Success) R.color.chipBackgroundSuccess else R.color.chipBackgroundFail, null)
                chip.isActivated = true
            }
        }
        containerView.isActivated = true
        popupIconView.imageTintList = context.resources.getColorStateList(if (status == Status.Success) R.color.tealish else R.color.light_red, null)
        // Mandatory gets the mandatory text and every other status gets the upload-failed text.
        // showError only makes either one visible for Fail or Mandatory.
        val message = if (status == Status.Mandatory) StringResolver.resolve(context, R.string.fieldIsMandatory) else StringResolver.resolve(context, R.string.fieldUploadFailed)
        showError(status, message)
    }

    /**
     * The values are written before validate, because validate's mandatory check reads the updated
     * record.
     */
    private fun saveSelection(items: List<MultiSelectFragmentDialog.Item>) {
        updateStatus(Status.Progress)
        // Each id is shifted down by one. For example, selected entries with ids 1 and 3 are
        // stored as "0|2".
        fieldRecord.selectedValues = selectedItems.filter { it.isSelected }.map { it.entry.id - 1 }.joinToString("|")
        fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
        // The display values of the selected entries, joined with "|" in the same order as the
        // ids.
        fieldRecord.value = selectedItems.filter { it.isSelected }.map { it.entry.value }.joinToString("|")
        fieldRecord.fieldValue.value = fieldRecord.value
        fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
        if(!validate()) {
            val status = onChangedAction(fieldRecord)
            status.observe(viewLifecycleOwner) { applyStatus(it) }
        }
    }



    /**
     * The error row may be absent from the layout, in which case nothing is shown.
     */
    private fun showError(status: Status, message: String) {
        val errorContainer: LinearLayout? = containerView.findViewById(R.id.dynamicFieldErrorContainer)
        if (errorContainer != null) {
            errorContainer.visibility = if (status == Status.Fail || status == Status.Mandatory) View.VISIBLE else View.GONE
            errorContainer.findViewById<TextView>(R.id.dynamicFieldErrorTextView).text = message
            val tryAgainTextView = errorContainer.findViewById<TextView>(R.id.dynamicFieldTryAgainTextView)
            tryAgainTextView.text = StringResolver.resolve(tryAgainTextView.context, R.string.fieldUploadAgain)
            // INVISIBLE keeps the link's space in the layout, so the error row does not shift
            // between Mandatory and Fail.
            tryAgainTextView.visibility = if (status == Status.Mandatory) View.INVISIBLE else View.VISIBLE
            // Retrying resends the current record unchanged. Each applyStatus call sets this
            // listener again, replacing the previous one.
            tryAgainTextView.setOnClickListener {
                onFocusLiveData.value = fieldRecord
                updateStatus(Status.Progress)
                val progressStatus = onChangedAction(fieldRecord)
                progressStatus.observe(viewLifecycleOwner) { applyStatus(it) }
            }
        }
    }
    //end-region

    //region - Overrides

    override fun initContent() {
        // Clearing the list and chips first means binding a record again does not duplicate chips.
        selectedItems.clear()
        containerView.findViewById<ChipGroup>(R.id.chipGroup).removeAllViews()
        fieldRecord.fieldValue.value = fieldRecord.value
        fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues

        containerView.findViewById<TextView>(R.id.dynamicFieldSpinnerTitle).text = fieldRecord.title ?: ""
        val chipGroup = containerView.findViewById<ChipGroup>(R.id.chipGroup)
        val chipGroupContainer = containerView.findViewById<LinearLayout>(R.id.chipGroupContainer)
        // The chip area is highlighted only while the focused record has this field's id.
        onFocusLiveData.observe(viewLifecycleOwner) { fieldRecord ->
            chipGroupContainer.isActivated = fieldRecord.id == this.fieldRecord.id
        }
        // onConfirm hides the keyboard and pops the dialog's back-stack entry; onConfirm and
        // onDismiss both only validate.
        val popupFragment = MultiSelectFragmentDialog(context, fieldRecord, object : MultiSelectFragmentDialog.SelectionListener {
            override fun onConfirm(items: List<MultiSelectFragmentDialog.Item>) {
                ActivityHelper.instance.hideKeyboard(resultLauncher.activity)
                resultLauncher.supportFragmentManager?.popBackStack()
                validate()
            }

            override fun onDismiss(items: List<MultiSelectFragmentDialog.Item>) {
                validate()
            }

            // Chips are rebuilt from scratch on every change, so their order follows the dialog's
            // item list.
            override fun onSelectionChanged(items: List<MultiSelectFragmentDialog.Item>) {
                chipGroup.removeAllViews()
                val selectedItems = items.filter { it.isSelected }
                selectTextView.visibility = if (selectedItems.isEmpty()) View.VISIBLE else View.GONE
                selectedItems.forEach { addChip(it, chipGroup) }
                saveSelection(items)
            }
        })

        // The dialog is added over mainContentContainer and pushed onto the back stack, which lets
        // the popBackStack in onConfirm remove it. No dialog opens when the fragment manager is
        // null.
        chipGroupContainer.setOnClickListener {
            onFocusLiveData.value = fieldRecord
            chipGroupContainer.isActivated = true
            popupIconView.isActivated = true
            resultLauncher.supportFragmentManager
                    ?.beginTransaction()
                    ?.add(R.id.mainContentContainer, popupFragment, "SingleSelectFragmentDialog")
                    ?.addToBackStack("SingleSelectFragmentDialog")
                    ?.commit()
        }


        // The dialog's items are already marked with the record's stored selection, so their chips
        // are shown when the field is bound.
        selectedItems = popupFragment.selectedItems
        val initialSelectedItems = selectedItems.filter { it.isSelected }
        selectTextView.visibility = if (initialSelectedItems.isEmpty()) View.VISIBLE else View.GONE
        initialSelectedItems.forEach { addChip(it, chipGroup) }
        // Runs last because the clear button's enabled state depends on fieldRecord.value.
        setupClearButton(containerView)
    }
    //end-regions
}
