/*
 * Shows a field's options as a list the user can check and uncheck, and reports the choices to a
 * SelectionListener. The constructor and init build one Item per option and mark the ones already
 * stored in the record. items and selectedItems hold the same Item objects, so a flag flipped on a
 * filtered row is also seen in the full list. onCreateView wires up the list, the close icon, the
 * Done key and the optional search box, and writes the selection back to the record.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord

/**
 * fieldRecord supplies the options, the stored selection and the title, and onCreateView writes to
 * it. A null callback makes onCreate pop the back stack.
 */
class MultiSelectFragmentDialog(
    context: Context?,
    private val fieldRecord: FieldRecord,
    private val callback: SelectionListener?
) : Fragment() {

    /**
     * The system recreates a shown dialog through this constructor (a configuration change, process
     * recreation); with no field or listener to serve, it closes itself in onCreate.
     */
    constructor() : this(null, FieldRecord(), null)

    companion object

    /**
     * onSelectionChanged fires after each tap with only the checked items. onConfirm fires from
     * the close icon or the Done key with every option, each carrying isSelected. onDismiss fires
     * from onDetach with only the checked items.
     */
    interface SelectionListener {
        fun onSelectionChanged(selectedItems: List<Item>)
        fun onDismiss(selectedItems: List<Item>)
        fun onConfirm(selectedItems: List<Item>)
    }

    /**
     * index is the option's position in fieldRecord.values; isSelected is the only place a checked
     * state is kept.
     */
    data class Item(val index: Int, val entry: FieldRecord.FieldOption, var isSelected: Boolean)

    /**
     * items is what the list shows and shrinks while filtering. selectedItems always keeps every
     * option and is what the filter searches and the listeners receive.
     */
    private val items: ArrayList<Item> = ArrayList()
    val selectedItems: ArrayList<Item> = ArrayList()

    init {
        fieldRecord.values?.forEachIndexed { index, entry ->
            val item = Item(index, entry, false)
            items.add(item)
            selectedItems.add(item)
        }

        // Use selectedValues pipe first, fallback to value2 pipe
        if (!TextUtils.isEmpty(fieldRecord.selectedValues) && fieldRecord.selectedValues != "-1") {
            // Each token is a zero-based position matched against orderId - 1, so "0|2" checks the
            // options with orderId 1 and 3. A token that is not a number counts as 0, and a token
            // with no matching option is skipped.
            fieldRecord.selectedValues?.split("|")?.forEach { str ->
                try {
                    if (!TextUtils.isEmpty(str)) {
                        val i = str.trim().toIntOrNull() ?: 0
                        selectedItems.firstOrNull { it.entry.orderId - 1 == i }?.let {
                            it.isSelected = true
                        }
                    }
                } catch (e: NumberFormatException) { }
            }
        } else {
            // Here tokens are option texts, matched exactly and case-sensitively after trimming,
            // so "Open|Blocked" checks the options whose value is "Open" or "Blocked".
            fieldRecord.value?.split("|")?.forEach { str ->
                try {
                    selectedItems.firstOrNull { it.entry.value == str.trim() }?.let {
                        it.isSelected = true
                    }
                } catch (e: NumberFormatException) { }
            }
        }
    }

    private val adapter = object : BaseAdapter(), Filterable {
        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Item = items[position]

        override fun getItemId(position: Int): Long {
            return if (position < items.size) items[position].entry.orderId.toLong() else -1L
        }

        override fun getFilter(): Filter = itemFilter

        private val itemFilter: Filter by lazy {
            object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val results = FilterResults()
                    // Searches the full selectedItems list, so widening the query brings hidden
                    // rows back. An empty query matches every option, since every string contains
                    // "", while a null constraint gives an empty list.
                    val filteredItems = constraint?.let { text ->
                        selectedItems.filter { item ->
                            item.entry.value?.contains(text, ignoreCase = true) == true
                        }.let { ArrayList(it) }
                    } ?: ArrayList()
                    results.values = filteredItems
                    results.count = filteredItems.size
                    return results
                }

                /**
                 * Replaces the shown rows with the matches and sorts them by orderId; the shared
                 * Item objects keep their checked flags through filtering.
                 */
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    results?.let {
                        items.clear()
                        items.addAll(it.values as List<Item>)
                        items.sortWith { v1, v2 -> v1.entry.orderId.compareTo(v2.entry.orderId) }
                        notifyDataSetChanged()
                    }
                }
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView ?: LayoutInflater.from(context ?: requireContext()).inflate(R.layout.dynamic_field_dropdown_item, null)

            view.tag = items[position]
            val isSelected = items[position].isSelected
            // A checked row gets the selectedItemBackground colour and a visible status icon; an
            // unchecked row is white with the icon gone.
            view.setBackgroundColor(resources.getColor(if (isSelected) R.color.selectedItemBackground else R.color.white, null))

            view.findViewById<ImageView>(R.id.dynamicFieldDropItemStatusImageView).visibility =
                if (isSelected) View.VISIBLE else View.GONE

            view.findViewById<TextView>(R.id.dynamicFieldSpinnerTextViewItem).text = items[position].entry.value

            return view
        }
    }

    /**
     * Returns null when the record has no value or no option list. Otherwise it returns the index
     * of the option whose text equals the whole value, or -1; callers only test it against null.
     */
    private fun findSelectedIndex(): Int? {
        val selectedValue = fieldRecord.value
        if (selectedValue == null) return null
        val optionList = fieldRecord.values
        if (optionList == null) return null
        return optionList.indexOfFirst { it.value == selectedValue }
    }

    /**
     * position indexes the visible, possibly filtered rows, but the shared Item means
     * selectedItems sees the change too.
     */
    private fun toggleItem(position: Int) {
        val item = items[position]
        item.isSelected = !item.isSelected
        adapter.notifyDataSetChanged()
        callback?.onSelectionChanged(selectedItems.filter { it.isSelected })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // popBackStack is asynchronous, so onCreateView may still run; every callback use below is
        // null-safe.
        if (callback == null) parentFragmentManager.popBackStack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dynamic_field_single_select, null, false)

        // Copies the stored value and selection into fieldValue; selectedValues may be replaced
        // again further down.
        fieldRecord.fieldValue.value = fieldRecord.value
        fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
        view.findViewById<ImageView>(R.id.singleSelectCloseImageView).setOnClickListener {
            callback?.onConfirm(selectedItems)
        }

        view.findViewById<TextView>(R.id.dynamicFieldTitleTextView).text = fieldRecord.title

        view.findViewById<ListView>(R.id.dynamicFieldListView).apply {
            this.adapter = this@MultiSelectFragmentDialog.adapter
            this@MultiSelectFragmentDialog.adapter.notifyDataSetChanged()
        }

        view.findViewById<EditText>(R.id.dynamicFieldEditText).apply {
            // Runs before the text watcher is attached, so clearing the box starts no filtering.
            setText("")
            setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        callback?.onConfirm(selectedItems)
                        return true
                    }
                    return false
                }
            })
        }

        // Runs after init and stores the options init checked, in the form init reads: their
        // orderId - 1, pipe-joined, so "Open|Blocked" with orderIds 1 and 2 stores "0|1".
        val selectedIndex = findSelectedIndex()
        if (selectedIndex != null) {
            fieldRecord.selectedValues = selectedItems.filter { it.isSelected }.joinToString("|") { (it.entry.orderId - 1).toString() }
            fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
        }

        val editText = view.findViewById<EditText>(R.id.dynamicFieldEditText)
        // Without autocomplete, the search box is hidden and no watcher is attached, so items
        // keeps every option.
        if (fieldRecord.isautocomplete == true) {
            editText.visibility = View.VISIBLE
            editText.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        // Each keystroke starts a new filter pass; clearing the box sends "",
                        // which restores the full list.
                        adapter.filter.filter(s.toString())
                    }
                }
            })
        } else {
            editText.visibility = View.GONE
        }

        view.findViewById<ListView>(R.id.dynamicFieldListView).setOnItemClickListener { _, _, position, _ ->
            toggleItem(position)
        }

        return view
    }

    override fun onDetach() {
        // Fires on every detach, whether or not onConfirm was called earlier.
        callback?.onDismiss(selectedItems.filter { it.isSelected })
        super.onDetach()
    }
}
