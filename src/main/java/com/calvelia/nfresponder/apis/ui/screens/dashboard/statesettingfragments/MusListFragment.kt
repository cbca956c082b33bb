/*
 * Shows a searchable list of items and reports which one the user taps. Items are added with
 * addItem before the view is built; onCreateView hands them and the highlighted item to a reusable
 * adapter. Each change in the search bar refilters the adapter. A row click looks up the item at
 * that position in the adapter and passes it to listFragmentListener. The adapter colours the
 * current item blue and fills each row's end annotation.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.utils.spinner.FilterableSpinnerAdapter
import app.dimens.ActivityHelper

open class MusListFragment<T : MusListFragment.MusListDataItem>() : MusSubFragment() {
	var dataItems = ArrayList<T>()

	/**
	 * The item which should be shown selected in the list.
	 */
	private var currentItem: T? = null
	private var listScreenAdapter: MusListDataItemDropdownAdapter<T>? = null
	/**
	 * The default listener does nothing, so clicks are ignored until setListFragmentListener
	 * replaces it.
	 */
	var listFragmentListener: ListFragmentListener<T> = object : ListFragmentListener<T> {
		override fun onItemSelected(fragment: MusListFragment<*>, position: Int, item: T) {
		}

		override fun dismiss(listFragment: MusListFragment<*>) {
		}
	}

	/**
	 * The first item added becomes the highlighted item unless setCurrentItem changes it later.
	 * Duplicates are added as they are, and returning this lets callers chain calls.
	 */
	fun addItem(item: T): MusListFragment<T> {
		if (currentItem == null) {
			currentItem = item
		}
		dataItems.add(item)
		return this
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Returns no view when the fragment is not attached to an activity.
		val activity = getActivity() ?: return null
		val v = inflater.inflate(R.layout.mus_search_list, container, false)
		val list = v.findViewById<ListView>(R.id.musListFragmentList)
		// The adapter is kept across view recreations, so its data and current item are set again
		// each time the view is built.
		listScreenAdapter = listScreenAdapter ?: (MusListDataItemDropdownAdapter(activity))
		listScreenAdapter!!.setDataSet(dataItems)
		// A null current item is ignored by the adapter, so any earlier highlight stays.
		listScreenAdapter!!.setCurrentItem(currentItem)
		list.setAdapter(listScreenAdapter)
		list.onItemClickListener = ListListener()
		val search = v.findViewById<EditText>(R.id.musListFragmentSearchBar)
		search.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				// Refilters on every keystroke, so the positions in later clicks refer to the
				// adapter's contents at that moment.
				listScreenAdapter!!.setFilter(s.toString())
			}

			override fun afterTextChanged(s: Editable) {}
		})
		// Hides the soft keyboard once the search bar loses focus.
		search.onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
			if (!hasFocus) {
				ActivityHelper.hideKeyboard(activity)
			}
		}
		return v
	}

	interface ListFragmentListener<S> {
		fun onItemSelected(fragment: MusListFragment<*>, position: Int, item: S)
		fun dismiss(listFragment: MusListFragment<*>)
	}

	private inner class ListListener : AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
		private fun handleClick(position: Int) {
			// The item is read from the adapter by position, not from dataItems, so it matches the
			// row that was shown.
			listFragmentListener.onItemSelected(this@MusListFragment, position, listScreenAdapter!!.getItem(position))
		}

		override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, l: Long) {
			handleClick(position)
		}

		override fun onNothingSelected(parent: AdapterView<*>) {}
		override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, l: Long) {
			handleClick(position)
		}
	}

	/**
	 * Only stores the field. The adapter receives it the next time onCreateView runs.
	 */
	fun setCurrentItem(currentItem: T) {
		this.currentItem = currentItem
	}

	open class MusListDataItem(val caption: String, /**
													 * Text shown at the end of the cell
													 */
							   val endAnnotation: String, val isEnabled: Boolean)

	fun setListFragmentListener(listFragmentListener: ListFragmentListener<T>): MusListFragment<T> {
		this.listFragmentListener = listFragmentListener
		return this
	}

	companion object {
		private const val LOG_TAG = "MusListFrag"
	}

	protected class MusListDataItemDropdownAdapter<T : MusListDataItem>(private val context: Context) : FilterableSpinnerAdapter<T>(context) {
		/**
		 * A null argument leaves the previous highlight in place.
		 */
		fun setCurrentItem(currentItem: T?) {
			if (currentItem != null) {
				this.currentItem = currentItem
			}
		}

		override fun getMainCaption(item: T): String {
			return item.caption
		}

		/**
		 * The item to show highlighted to the user
		 */
		private var currentItem: T? = null

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val view = super.getView(position, convertView, parent)
			val mainCaption = view.findViewById<TextView>(R.id.curtainDropdownCellText)
			if (mainCaption != null) {
				// Compared with ==, which uses equals. It is identity unless a subclass of
				// MusListDataItem overrides equals.
				if (getItem(position) == currentItem) {
					mainCaption.setTextColor(Color.BLUE)
				} else {
					mainCaption.setTextColor(ContextCompat.getColor(context, R.color.settingsTextColour))
				}
			}
			val endAnnotation = view.findViewById<TextView>(R.id.curtainDropdownCellEndAnnotation)
			if (endAnnotation != null) {
				// Every row's annotation is overwritten, so recycled views never keep a stale
				// value.
				endAnnotation.text = (getItem(position) as MusListDataItem).endAnnotation
			}
			return view
		}
	}
}
