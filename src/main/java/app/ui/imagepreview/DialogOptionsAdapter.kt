package app.ui.imagepreview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import prefs.AppPrefs

/** The choices of the chat's attachment dialog (screenshot, camera, file), each an icon and a title. */
class DialogOptionsAdapter(context: Context, private val options: List<Option>) :
    ArrayAdapter<DialogOptionsAdapter.Option>(context, android.R.layout.simple_list_item_1, options) {

    /** One choice: its icon's drawable resource, which also tells the choices apart, and its title. */
    data class Option(val icon: Int, val title: String)

    override fun getItem(position: Int): Option = options[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val option = getItem(position)
        view.text = option.title
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(option.icon, 0, 0, 0)
        view.compoundDrawablePadding = AppPrefs.dpToPx(16)
        return view
    }
}
