/*
 * Renders a field as a read-only label: a horizontal row with the required marker followed by a
 * TextView showing the sanitised title. The TextView is kept so that hasValue can test whether any
 * text is shown, which needs createView to have run first.
 */
package app.form

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

class TextFieldView(
    context: Context,
    fieldRecord: FieldRecordDeprecated,
    onChangedAction: () -> Unit
) : FieldView(context, fieldRecord, onChangedAction) {

    private lateinit var textView: TextView

    override fun createView(): View {

        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
        }.also {
            it.addView(createRequiredMarker())
            TextView(it.context).apply {
                id = fieldRecord.id
                // A null title leaves the text unset, and hasValue treats that as no value.
                text = fieldRecord.title?.let { title -> sanitizeTitle(title) }
                setTextAppearance(android.R.style.TextAppearance_Small)
                setTextColor(context.getColor(R.color.userPolicyPrimary))
            }.also { view ->
                textView = view
                it.addView(textView)
            }
        }
    }

    override fun hasValue(): Boolean {
        // Elvis binds tighter than the comparison, so this reads (length ?: 0) > 0. Null text
        // gives 0 and therefore false.
        return textView.text?.toString()?.length ?: 0 > 0
    }
}
