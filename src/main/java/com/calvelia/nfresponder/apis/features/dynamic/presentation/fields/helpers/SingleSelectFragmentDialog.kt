/*
 * Shows a FieldRecord's options as a list, lets the user pick one and writes the pick back into
 * the record and its fieldValue before telling the SelectionCallback. The init block builds one
 * Item per option into two lists. filteredItems keeps every option, while items holds the rows
 * ItemAdapter shows and the click handler indexes. When the record is autocomplete, typing runs
 * ItemFilter, which rebuilds items from filteredItems and republishes them sorted by orderId. The
 * host reads the result back through getFieldRecord.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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
 * context is only handed to the adapter for inflating rows; when it is null, rows are inflated
 * with the fragment's own context.
 */
class SingleSelectFragmentDialog(
    context: Context?,
    private val fieldRecord: FieldRecord,
    private val callback: SelectionCallback?
) : Fragment() {
    /**
     * The system recreates a shown list through this constructor (a configuration change, process
     * recreation); with no field or listener to serve, it closes itself in onCreate.
     */
    constructor() : this(null, FieldRecord(), null)

    /**
     * onSelectionChanged fires only after a pick has changed the record, onCloseRequested on a tap
     * of the close icon, and onDismissed when the fragment detaches.
     */
    interface SelectionCallback {
        fun onSelectionChanged()
        fun onCloseRequested()
        fun onDismissed()
    }
    /**
     * Rows currently shown; adapter positions and the click listener index into this list, so it
     * must match what the ListView draws.
     */
    private val items = ArrayList<Item>()
    // Every option; the source the filter picks the shown items from
    private val filteredItems = ArrayList<Item>()
    private val adapter = ItemAdapter(context)
    /**
     * index is the option's position in fieldRecord.values; both lists hold the same Item objects.
     */
    data class Item(val index : Int, val entry : FieldRecord.FieldOption, var isSelected : Boolean)
    init {
        fieldRecord.values?.forEachIndexed { index, fieldOption ->
            Item(index, fieldOption, false).also {
                items.add(it)
                filteredItems.add(it)
            }
        }

    }
    /**
     * Returns the position of the option whose value equals the record's value, for example 1 for
     * value "B" among options A, B, C; a value with no match gives -1, and a null value or option
     * list gives null.
     */
    private fun findSelectedIndex() : Int? {
        return fieldRecord.value?.let { id2 ->
            fieldRecord.values?.let {
                it.indexOfFirst { fe -> fe.value == id2 }
            }
        }
    }

    private fun onCloseClicked(it : View) {
        callback?.onCloseRequested()
    }

    /**
     * position refers to the filtered, sorted rows, so the Item is taken from items rather than
     * from fieldRecord.values.
     */
    private fun onItemClicked(parent : AdapterView<*>?, view : View?, position : Int, id : Long) {
        selectEntry(items.get(position))

    }
    /**
     * Leaves the record alone, with no callback, when the current value read as a number equals
     * the tapped option's orderId.
     */
    private fun selectEntry(entry: Item) {
        fieldRecord.fieldValue.value?.let {
            if(it.toIntOrNull() == entry.entry.orderId) {
                return
            }
        }
        // selectedValues is stored one below orderId, so an option with orderId 3 is saved as "2".
        fieldRecord.selectedValues = (entry.entry.orderId - 1).toString()
        fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
        fieldRecord.value = entry.entry.value
        fieldRecord.fieldValue.value = fieldRecord.value
        callback?.onSelectionChanged()
    }
    fun getFieldRecord(): FieldRecord {
        return fieldRecord
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var editText : EditText
        return LayoutInflater.from(context).inflate(R.layout.dynamic_field_single_select, null, false).apply {
            findViewById<ImageView>(R.id.singleSelectCloseImageView).setOnClickListener(::onCloseClicked)
            // Syncs fieldValue with the record before the list is drawn, because getView
            // highlights the row matching fieldValue.value.
            fieldRecord.fieldValue.value = fieldRecord.value
            fieldRecord.fieldValue.selectedValues = fieldRecord.selectedValues
            findViewById<TextView>(R.id.dynamicFieldTitleTextView).apply {
                text = fieldRecord.title ?: ""
            }
            val listView = findViewById<ListView>(R.id.dynamicFieldListView).apply {
                adapter = this@SingleSelectFragmentDialog.adapter
                this@SingleSelectFragmentDialog.adapter.notifyDataSetChanged()
            }
            editText = findViewById(R.id.dynamicFieldEditText)
            editText.setText("")
            editText.visibility = View.GONE
            // When the record has a value, selectedValues is overwritten with that option's
            // position in values.
            findSelectedIndex()?.let { si ->
                fieldRecord.selectedValues = si.toString()
                fieldRecord.fieldValue.selectedValues = si.toString()
            }
            editText.apply {
                // The search box stays hidden unless the field is flagged autocomplete.
                if(fieldRecord.isautocomplete == true) {
                    editText.visibility = View.VISIBLE
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {}
                        override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {}
                        // Each edit filters the full option list again; an empty box matches every
                        // option, since any string contains the empty one.
                        override fun afterTextChanged(s : Editable?) {
                           (adapter as Filterable).filter.apply {
                               s?.toString()?.let {
                                   filter(it)
                               }
                           }
                        }
                    })
                }
            }
            listView.setOnItemClickListener(::onItemClicked)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) parentFragmentManager.popBackStack()
    }

    /**
     * Notifies the host before the base class detaches; with no callback, as in the recreated
     * case, nothing is sent.
     */
    override fun onDetach() {
        callback?.onDismissed()
        super.onDetach()
    }

    inner class ItemAdapter(private val context: Context?) : BaseAdapter(), Filterable {

        inner class ItemFilter : Filter() {
            /**
             * Runs on a worker thread and keeps the options whose value contains the query,
             * ignoring case, so "ar" keeps "Carrot" and "Arm" but drops "Bean"; a null query
             * yields no rows.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                return FilterResults().apply {
                    ArrayList<Item>().apply {
                        charSequence?.let {
                            filteredItems.forEach { item ->
                                if(item.entry.value?.contains(it, ignoreCase = true) == true) {
                                    add(item)
                                }
                            }
                        }
                        values = this
                        count = size
                    }
                }
            }

            /**
             * Runs on the main thread, so the shown list is replaced only here, and the ListView
             * is refreshed right after.
             */
            override fun publishResults(charSequence: CharSequence?, results: FilterResults?) {
                results?.run {
                    items.clear()
                    items.addAll(values as List<Item>)
                    // Matches arrive in filteredItems order, so they are re-sorted so that orderId
                    // sets the displayed order.
                    items.sortWith { first, second -> compareValuesBy(first, second) { item -> item.entry.orderId } }
                    notifyDataSetChanged()
                }
            }

        }

        // One filter for the adapter, so a newer query cancels the pending older one.
        private val itemFilter by lazy { ItemFilter() }

        override fun getFilter(): Filter {
            return itemFilter
        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Positions past the end give -1 instead of throwing.
         */
        override fun getItemId(position: Int): Long {
            return if (position < items.size) items[position].entry.orderId.toLong() else -1
        }

        override fun getItem(position : Int): Item {
            return items[position]
        }

        override fun getView(position : Int, contView : View?, parent : ViewGroup?) : View {
            // Reuses a recycled row when the ListView supplies one; tag keeps the row's Item for
            // later lookup.
            return (contView ?: LayoutInflater.from(context ?: requireContext()).inflate(R.layout.dynamic_field_dropdown_item, null)).apply {
                tag = items[position]
                // A missing value, or one that differs from this row's value, gives -1, so the row is not highlighted.
                val selectedValueIndex = if (fieldRecord.fieldValue.value?.let { it == items[position].entry.value } == true) position else -1
                setBackgroundColor(this@SingleSelectFragmentDialog.resources.getColor(if(selectedValueIndex == position) R.color.selectedItemBackground else R.color.white, null))
                findViewById<ImageView>(R.id.dynamicFieldDropItemStatusImageView).visibility = if(selectedValueIndex == position) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.dynamicFieldSpinnerTextViewItem).text = items[position].entry.value
            }
        }
    }
    companion object
}
