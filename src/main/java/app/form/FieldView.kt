/*
 * Base for form field widgets: each subclass builds its own view in createView and reports through
 * hasValue whether the user has filled it in, while the shared record and change callback are held
 * here. The companion factory picks the subclass from the record's field type. The helpers supply
 * the red required marker, a title cleaner and blank spacer views placed between widgets.
 */
package app.form

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

open abstract class FieldView (val context: Context, val fieldRecord: FieldRecordDeprecated, val onChangedAction: () -> Unit)
{

    abstract fun createView(): View

    abstract fun hasValue(): Boolean

    fun createRequiredMarker(): TextView {
        val marker = TextView(context)
        marker.id = fieldRecord.id
        marker.setText("*  ")
        marker.setTextAppearance(android.R.style.TextAppearance_Small)
        val requiredColor = marker.context.getColor(R.color.light_red)
        marker.setTextColor(requiredColor)
        // INVISIBLE rather than GONE keeps the marker's width, so optional fields stay indented
        // like required ones; a null isMobileRequired counts as not required.
        marker.visibility = if (fieldRecord.isMobileRequired == true) View.VISIBLE else View.INVISIBLE
        return marker
    }

    protected fun sanitizeTitle(title: String): CharSequence {
        // Strips every non-ASCII character and then all control characters, leaving printable
        // ASCII, removes "(END)", collapses each pair of spaces once and trims. Example: "Name
        // (END)" becomes "Name  ", then "Name ", then "Name"; "A    B" becomes "A  B" because a
        // single pass only halves a run of spaces.
        val sanitized = title
            .replace(Regex("[^\\x00-\\x7F]"), "")
            .replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
            .replace(Regex("\\p{C}"), "")
            .replace("(END)", "")
            .replace("  ", " ")
            .trim()
        return sanitized
    }
    companion object FieldViewFactory
    {
        fun create(context: Context, fieldRecord: FieldRecordDeprecated, onChangedAction: () -> Unit): FieldView
        {
            // The when lists every field type without an else, so adding a new field type stops
            // compilation here until it is mapped to a view.
            val view: FieldView = when (fieldRecord.fieldType) {
                FieldRecordDeprecated.FieldType.Label ->
                    TextFieldView(context, fieldRecord, onChangedAction)
                FieldRecordDeprecated.FieldType.TextBox ->
                    TextField(context, fieldRecord, onChangedAction)
                FieldRecordDeprecated.FieldType.Checkbox ->
                    CheckBoxField(context, fieldRecord, onChangedAction)
                FieldRecordDeprecated.FieldType.Radio ->
                    RadioField(context, fieldRecord, onChangedAction)
                FieldRecordDeprecated.FieldType.Dropdown ->
                    SpinnerFieldView(context, fieldRecord, onChangedAction)
            }

            return view
        }

        fun createHorizontalSpacer(context: Context): TextView
        {
            val spacer = TextView(context)
            // Width is a dimension resource converted to pixels; the view shows no text and only
            // takes up space.
            val dimen = context.resources.getDimensionPixelSize(R.dimen.horizontal_spacer)
            spacer.width = dimen
            spacer.height = LinearLayout.LayoutParams.WRAP_CONTENT
            return spacer
        }

        fun createVerticalNewLine(context: Context): TextView
        {
            val newLine = TextView(context)

            newLine.width = LinearLayout.LayoutParams.FILL_PARENT
            newLine.height = context.resources.getDimensionPixelSize(R.dimen.vertical_new_line)

            return newLine
        }


        fun createVerticalSpacer(context: Context): TextView
        {
            val spacer = TextView(context)

            spacer.width = LinearLayout.LayoutParams.FILL_PARENT
            spacer.height = context.resources.getDimensionPixelSize(R.dimen.vertical_spacer)

            return spacer
        }
    }

}
