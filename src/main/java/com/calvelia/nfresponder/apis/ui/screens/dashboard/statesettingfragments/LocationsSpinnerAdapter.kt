/*
 * Base spinner adapter that keeps its own copy of the items and leaves the row text to subclasses
 * through captionOf. set replaces the whole list and notifies the spinner. getView reuses recycled
 * rows and styles only newly inflated ones.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvelia.nfresponder.apis.R
import java.util.ArrayList

internal abstract class LocationsSpinnerAdapter<T> : BaseAdapter() {
	/**
	 * Holds copies of the item references, so later changes to the caller's collection do not
	 * affect the adapter until set is called again.
	 */
	private val data = ArrayList<T>()

	fun set(items: Collection<T>) {
		this.data.clear()
		this.data.addAll(items)
		notifyDataSetChanged()
	}

	public override fun getCount(): Int {
		return data.size
	}

	public override fun getItem(position: Int): T {
		return data[position]
	}

	public override fun getItemId(position: Int): Long {
		// The id is simply the position, so an item's id changes whenever set reorders the list.
		return position.toLong()
	}

	public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var rowView = convertView
		if (rowView == null) {
			rowView = View.inflate(parent.context, R.layout.dropdown_simple_text, null)
		}

		// The background is reapplied on every call, for recycled rows as well as new ones.
		rowView?.setBackgroundColor(ContextCompat.getColor(rowView.context, R.color.settingsSpinnerColour))

		val textView = rowView!!.findViewById<TextView>(R.id.spinnerTextView)
		// Recycled rows already carry this colour and size, so only freshly inflated rows are
		// styled.
		if (convertView == null) {
			textView.setTextColor(ContextCompat.getColor(parent.context, R.color.settingsTextColour))
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
		}
		textView.text = captionOf(position, getItem(position))
		return rowView
	}

	internal abstract fun captionOf(position: Int, item: T?): String
}
