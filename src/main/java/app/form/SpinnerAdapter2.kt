/*
 * Supplies spinner rows from a list of field options: the closed spinner shows each option's value
 * in a small styled TextView, while dropdown rows come from the base adapter's
 * simple_spinner_dropdown_item layout.
 */
package app.form

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

class SpinnerAdapter2(
    list: ArrayList<FieldRecordDeprecated.FieldOption>,
    context: Context
) : ArrayAdapter<FieldRecordDeprecated.FieldOption>(context, android.R.layout.simple_spinner_dropdown_item, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a newly created TextView gets this styling, because apply binds to
        // TextView(context). A recycled convertView is reused as it is and must be a TextView for
        // the cast below.
        return (convertView ?: TextView(context)
            .apply {
                setTextAppearance(android.R.style.TextAppearance_Small)
                setTextColor(context.getColor(R.color.userPolicyPrimary))
                setPadding(26, 26, 26, 26)
            }).also { textView ->
            (textView as TextView).text = getItem(position)?.value ?: "undefined"
        }
    }
}
