/*
 * Shows a free-text field as a horizontal row of the required marker and an EditText that fills
 * the remaining width. The cleaned title is used as hint text rather than as a label. Every edit
 * copies the whole current text into the field record, which starts as an empty string.
 */
package app.form

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

// Extends FieldView for an input TextField
class TextField(context: Context, fieldRecord: FieldRecordDeprecated, onChangedAction: () -> Unit) : FieldView(context, fieldRecord, onChangedAction)  {
    private lateinit var editText: TextView

    init {
        // Default TextField value to empty string
        fieldRecord.fieldValue.value = ""
    }

    override fun createView(): View {
        val container = LinearLayout(context)
        container.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        container.orientation = LinearLayout.HORIZONTAL

        // Required field marker
        container.addView(createRequiredMarker())

        // Create EditText with listener
        val editText = EditText(container.context)
        editText.id = fieldRecord.id
        editText.hint = fieldRecord.title?.let { sanitizeTitle(it) }

        editText.setTextAppearance(android.R.style.TextAppearance_Small)

        val textColor = editText.context.getColor(R.color.userPolicyPrimary)
        editText.setTextColor(textColor)
        this.editText = editText

        // Forward CharSequence additions to fieldValue
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires once per edit, after the text has changed; for required fields the callback
            // runs before the record receives the full new text.
            override fun afterTextChanged(s: Editable?) {
                if(fieldRecord.isMobileRequired == true)
                    onChangedAction.invoke()
                fieldRecord.fieldValue.value = s.toString()
            }
        })

        container.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return container
    }

    override fun hasValue(): Boolean {
        // Whitespace counts as a value, since only an empty string is rejected; calling this
        // before createView throws because editText is unset.
        return editText.text?.toString()?.isNotEmpty() == true
    }
}
