/*
 * Base for spinner adapters that keep a full item list and a filtered view of it, with subclasses
 * giving each item's caption and, optionally, an icon URI. setDataSet, insert and setFilter each
 * rebuild filteredData from dataSet and the current filter and then notify the spinner. Count,
 * item and view lookups read only filteredData, so every position is an index into the filtered
 * list. The closed and dropdown views are built the same way from one cell layout. Icons appear
 * only after an ImageLoader has been given through setIconImageCache.
 */
package com.calvelia.nfresponder.apis.ui.utils.spinner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.SpinnerAdapter
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import image.loader.ImageLoader

/**
 * Allows sets to be added to the spinner with filters
 */

abstract class FilterableSpinnerAdapter<T>(private val context: Context) : BaseAdapter(), SpinnerAdapter {
    //////////////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////////////

    private var iconImageCache: ImageLoader? = null
    /**
     * Holds every item in order: setDataSet replaces it with a copy and insert prepends to it.
     */
    private var dataSet: ArrayList<T> = ArrayList()
    /**
     * When the filter is null or empty this is the very list passed to filterDataByFilter, so
     * after insert it is the same object as dataSet.
     */
    private var filteredData: List<T> = emptyList()
    private var filter: String? = null

    /**
     * The caption is both the cell text and the text the filter is matched against.
     */
    protected abstract fun getMainCaption(item: T): String

    /**
     * Return the icon Uri if there is one
     */

    protected open fun getIconUri(item: T?): String? = null

    //////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////////////

    private fun obtainView(
        position: Int,
        convertView: View?): View
        =
        (convertView ?: View.inflate(context, R.layout.mus_dropdown_cell, null))
            .run {
                // A recycled convertView already has these child views, so only the text, icon and
                // visibility are set again for each position.
                val headerTextView = this.findViewById<TextView>(R.id.curtainDropdownCellText)
                val item = getItem(position)

                headerTextView.text = getMainCaption(item)

                val imageView = this.findViewById<ImageView>(R.id.curtainDropdownCellIcon)
                val imageUri = getIconUri(item)

                // INVISIBLE rather than GONE keeps the icon's space, so captions line up whether
                // or not a row has an icon.
                if (imageUri != null && imageUri.isNotEmpty() && iconImageCache != null) {
                    imageView.visibility = View.VISIBLE
                    // For caption "Alpha" at position 2 the tag is "Alpha_2".
                    imageView.tag = "${getMainCaption(item)}_$position"
                    iconImageCache?.display(imageUri, imageView)
                } else {
                    imageView.visibility = View.INVISIBLE
                }

                return@run this
            }

    private fun filterDataByFilter(dataSet: List<T>,
                                   filter: String?): List<T> {
        // If we have no filter it's easy
        return if (filter.isNullOrEmpty()) {
            dataSet
        } else {
            // Case-sensitive substring match: filter "ab" keeps "Cab" but drops "ABC".
            dataSet.filter { getMainCaption(it).contains(filter, false) }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Overriding BaseAdapter
    //////////////////////////////////////////////////////////////////////////////////

    override fun getCount() : Int = filteredData.size

    /**
     * A position outside the filtered list throws IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): T = filteredData[position]

    /**
     * Ids are positions in the filtered list, so the item behind id 0 changes whenever the filter
     * or data changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getDropDownView(position: Int,
                                 convertView: View?,
                                 parent: ViewGroup): View =
        obtainView(position, convertView)

    override fun getView(position: Int,
                         convertView: View?,
                         parent: ViewGroup): View =
        obtainView(position, convertView)

    //////////////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the data set
     */

    fun setDataSet(dataSet: Collection<T>): FilterableSpinnerAdapter<*> {
        // Copies the collection, so later changes to the caller's collection do not reach the
        // adapter and insert can grow this list.
        this.dataSet = ArrayList(dataSet)

        this.filteredData = filterDataByFilter(dataSet = dataSet.toList(), filter = filter)

        notifyDataSetChanged()

        return this
    }

    /**
     * Prepend to the data set
     */

    fun insert(data: Collection<T>): FilterableSpinnerAdapter<*> {
        // Prepends in the given order: with [C] stored, inserting [A, B] gives [A, B, C].
        this.dataSet.addAll(0, data)

        this.filteredData = filterDataByFilter(dataSet = this.dataSet, filter = filter)

        notifyDataSetChanged()

        return this
    }

    /**
     * Set the filter that will be matched against the main caption
     */

    fun setFilter(filter: String?): FilterableSpinnerAdapter<T> {
        // A null filter is stored as "", and both mean that no filtering is done.
        this.filter = filter ?: ""

        this.filteredData = filterDataByFilter(dataSet = dataSet, filter = filter)

        notifyDataSetChanged()

        return this
    }

    /**
     * Sets the icon image Cache to be used to populate the icons
     */

    fun setIconImageCache(iconImageCache: ImageLoader): FilterableSpinnerAdapter<*> {
        // Does not notify, so rows that are already drawn get icons only when they are next
        // rebuilt.
        this.iconImageCache = iconImageCache

        return this
    }
}
