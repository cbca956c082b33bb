/*
 * Builds a horizontal row holding a required marker and a checkbox for one form field. As the box
 * is toggled, the field record's value is kept as "true" or "false".
 */
package app.form

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

// Extends FieldView for a checkbox Field
class CheckBoxField(context: Context, fieldRecord: FieldRecordDeprecated, onChangedAction: () -> Unit) :
    FieldView(context, fieldRecord, onChangedAction) {
    private lateinit var checkBox: CheckBox

    /**
     * Runs before any view exists, so a record that is never rendered still holds the unchecked
     * value.
     */
    init {
        // Unchecked by default
        fieldRecord.fieldValue.value = "false"
    }

    override fun createView(): View {
        val container = LinearLayout(context)
        container.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        container.orientation = LinearLayout.HORIZONTAL

        // Required field  marker
        container.addView(createRequiredMarker())

        // Create CheckBox
        val checkBox = CheckBox(container.context)
        checkBox.id = fieldRecord.id
        checkBox.text = fieldRecord.title?.let { sanitizeTitle(it) }
        checkBox.setTextAppearance(
            android.R.style.TextAppearance_Small)
            checkBox.setTextColor(checkBox.context.getColor(R.color.userPolicyPrimary))

        checkBox.buttonTintList = checkBox.context.resources
            .getColorStateList(R.color.checkbox_filter_tint, null)

        // Update value when user checks/unchecks CheckBox
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if(fieldRecord.isMobileRequired == true)
                // The change callback fires only when isMobileRequired is exactly true, so null
                // counts as not required, and it runs before the new value is stored in the
                // record.
                onChangedAction.invoke()

            fieldRecord.fieldValue.value = isChecked.toString()
        }

        this.checkBox = checkBox

        container.addView(checkBox)
        return container
    }

    override fun hasValue(): Boolean {
        // Reads the live checkbox, not the record; calling this before createView throws because
        // checkBox is still uninitialised.
        return checkBox.isChecked
    }
}
