/*
 * Renders a single-choice field as a vertical column: an optional title row with the required
 * marker, then a RadioGroup holding one button per option, each preceded by a blank line view.
 * Selecting a button writes both the option id and the option's text into the field record.
 * hasValue reads the group's current selection, so createView must run first.
 */
package app.form

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

// Extends FieldView for a Radio RadioField
class RadioField(context: Context, fieldRecord: FieldRecordDeprecated, onChangedAction: () -> Unit) :
    FieldView(context, fieldRecord, onChangedAction) {
    private lateinit var radioGroup: RadioGroup

    /**
     * Called by the group's listener; the change callback fires only for required fields and
     * before the record is updated.
     */
    private fun onRadioChanged(radioGroup: RadioGroup, checkedId: Int) {
        if(fieldRecord.isMobileRequired == true)
            onChangedAction.invoke()

        // RadioButton Ids are offset by 100 from the option Ids
        val optionsId: Int = checkedId - 100
        // Example: option id 7 gets button id 107, so checking it gives checkedId 107, optionsId 7
        // and selectedValues "7".
        fieldRecord.fieldValue.selectedValues = optionsId.toString()
        // Value becomes the text of the option whose id matches; if the record has no options
        // list, the value falls back to "-1".
        fieldRecord.fieldValue.value = (
            fieldRecord.values?.first { it.id == optionsId }?.value ?: "-1"
        )
    }

    override fun createView(): View {
        val container = LinearLayout(context)
        run {
            container.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            container.orientation = LinearLayout.VERTICAL

            // Create RadioGroup
            radioGroup = RadioGroup(context)
            radioGroup.id = fieldRecord.id
            radioGroup.orientation = LinearLayout.VERTICAL

            // Update values when child RadioButton selections change
            radioGroup.setOnCheckedChangeListener { radioGroup, checkedId ->
                onRadioChanged(
                    radioGroup,
                    checkedId
                )
            }

            // Add a RadioButton for each option in this field
            fieldRecord.values?.let {
                // Nothing is added when values is null, which leaves an empty group with no
                // selectable button.
                for (option in it)
                {
                    val radioButton = RadioButton(context)
                    // Offset the option Id by 100
                    radioButton.id = option.id + 100
                    radioButton.text = option.value
                    radioButton.isChecked = false

                    radioButton.buttonTintList = radioButton.context.resources
                        .getColorStateList(R.color.checkbox_filter_tint, null)

                    radioButton.setTextAppearance(
                        android.R.style.TextAppearance_Small)
                    val textcolor = radioButton.context.getColor(R.color.userPolicyPrimary)
                    radioButton.setTextColor(textcolor)
                    // The blank line view is a TextView, not a RadioButton, so it spaces the
                    // buttons without becoming a choice in the group.
                    radioGroup.addView(createVerticalNewLine(context))

                    radioGroup.addView(radioButton)
                }
            }

            // Only add a title TextView for this element if the title is present and non-empty
            if(fieldRecord.title?.isNotEmpty() == true)
            {
                // The required marker lives in this row, so a field with a null or empty title
                // shows no marker even when it is required.
                val titleRow = LinearLayout(context)
                titleRow.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                titleRow.orientation = LinearLayout.HORIZONTAL

                // Required field marker
                titleRow.addView(createRequiredMarker())

                val title = TextView(context)

                title.text = fieldRecord.title?.let { sanitizeTitle(it) }

                title.setTextAppearance(
                    android.R.style.TextAppearance_Small)
                val textcolor = title.context.getColor(R.color.userPolicyPrimary)
                title.setTextColor(textcolor)
                titleRow.addView(title)
                container.addView(titleRow)
            }

            // Added after the title row so the title sits above the options.
            container.addView(radioGroup)
        }
        return container
    }

    /**
     * RadioGroup reports -1 when nothing is checked, so any positive id means a selection; offset
     * ids stay positive for option ids above -100.
     */
    override fun hasValue(): Boolean {
        // Has Value if any of the radioButtons in this group are checked
        return radioGroup.checkedRadioButtonId > 0
    }

    companion object
}
