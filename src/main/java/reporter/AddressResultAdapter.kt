/*
 * Shows address search results in a list-backed dropdown adapter fed by the view model's
 * addressResults LiveData. On construction it observes that LiveData, and each update replaces the
 * contents of the shared addressResults list and refreshes the views. getView draws a message row
 * for Empty or Error placeholder entries and an address row for real results, reusing a recycled
 * view only when it is an address row. The filter never narrows anything: it hands back the whole
 * current list, so every published result stays visible whatever text is typed.
 */
package reporter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult.Source
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.calvelia.nfresponder.apis.utils.resource.Resource.Status.ABORT
import com.calvelia.nfresponder.apis.utils.resource.Resource.Status.EMPTY
import com.calvelia.nfresponder.apis.utils.resource.Resource.Status.SUCCESS

import places.PlaceAddressUtils

/**
 * addressResults is the same list object the ArrayAdapter superclass was given, and updateResults
 * changes it in place, so getCount and getItem see each update without building a new adapter.
 */
class AddressResultAdapter internal constructor(context: Context, private val viewModel: ReporterViewModel, lifecycleOwner: LifecycleOwner, val addressResults: MutableList<AddressResult> = ArrayList()) : ArrayAdapter<AddressResult>(context, 0, addressResults) {
    /**
     * The constraint is ignored and the current list is returned whole, so the dropdown shows
     * exactly what the view model last published.
     */
    private val filter: Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            filterResults.values = addressResults
            filterResults.count = addressResults.size
            return filterResults
        }

        // results is not read because the backing list is already current; this only redraws.
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            notifyDataSetChanged()
        }
    }
    /**
     * Returns null past the end instead of throwing, e.g. position 2 with two entries gives null.
     */
    override fun getItem(position: Int): AddressResult? {
        return if (position < addressResults.size) addressResults[position] else null
    }

    override fun getCount(): Int {
        return addressResults.size
    }

    override fun getFilter(): Filter {
        return filter
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Needs position < getCount(); a null from getItem makes this cast throw.
        val addressResult = getItem(position) as AddressResult
        var view: View? = convertView
        // Placeholder rows are always inflated fresh and never recycled, since their layout
        // differs from the address row layout.
        return if (addressResult.source == Source.Empty || addressResult.source == Source.Error) {
            view = LayoutInflater.from(context).inflate(R.layout.reporter_location_fragment_no_results_layout, parent, false)
            // An Error entry reuses the no-results layout but swaps in the error icon, the HTML
            // error message and red text; an Empty entry keeps that layout's defaults.
            if (addressResult.source == Source.Error) {
                val img = view.findViewById<ImageView>(R.id.reporterLocationSearchResultsImageView)
                img.setImageResource(R.drawable.ic_map_error)
                val errorMessage = view.findViewById<TextView>(R.id.reporterLocationSearchResultsTextView)
                errorMessage.text = PlaceAddressUtils.getHtmlText(errorMessage.context, R.string.searchAutocompleteError)
                errorMessage.setTextColor(errorMessage.context.getColor(R.color.light_red))
            }
            view
        } else {
            // A recycled view may be a placeholder row; it lacks addressResultLayout, so it is
            // dropped and a fresh address row is inflated instead.
            if (view != null) {
                if (view.findViewById<View?>(R.id.addressResultLayout) == null) view = null
            }
            if (view == null) view = LayoutInflater.from(context).inflate(R.layout.reporter_location_fragment_address_layout, parent, false)
            bindAddressView(view!!, addressResult)
        }
    }

    private fun bindAddressView(view: View, addressResult: AddressResult): View {
        view.findViewById<TextView>(R.id.addressResultTitle).run {
            // The title is hidden when name is null and shows the name otherwise.
            visibility = addressResult.name?.let {
                text = it
                View.VISIBLE
            } ?: View.GONE
        }
        val address = view.findViewById<TextView>(R.id.addressResultBody)
        address.text = addressResult.address
        // A non-empty icon URL loads through Glide as a circle with a progress placeholder;
        // otherwise any pending Glide load on the recycled ImageView is cleared first, so a late
        // load cannot overwrite the default icon.
        addressResult.iconUrl.takeUnless { TextUtils.isEmpty(it) }?.let {
            Glide.with(view.context).load(it).placeholder(R.drawable.ring_progress).circleCrop().into(view.findViewById<ImageView>(R.id.addressResultIcon))
        } ?: view.findViewById<ImageView>(R.id.addressResultIcon).let {
            Glide.with(view.context).clear(it)
            it.setImageResource(R.drawable.ic_location)
        }
        return view
    }

    companion object {
        private fun updateResults(adapter: AddressResultAdapter, data: Resource<List<AddressResult>>) {
            // Clearing first makes each update replace the previous results instead of appending
            // to them.
            adapter.addressResults.clear()
            when (data.status) {
                // SUCCESS copies the data in; EMPTY and any unlisted status add a single
                // placeholder entry so the list shows one message row.
                SUCCESS -> adapter.addressResults.addAll(data.data as Collection<AddressResult>)
                EMPTY -> adapter.addressResults.add(AddressResult.createUndefined(Source.Empty))
                // ABORT leaves the list empty, so neither results nor a message row are shown.
                ABORT -> adapter.addressResults.clear()
                else -> adapter.addressResults.add(AddressResult.createError(Source.Error))
            }
            adapter.notifyDataSetChanged()
        }
    }

    init {
        // The observer is tied to lifecycleOwner, so LiveData drops it when that owner is
        // destroyed and no manual unsubscribe is needed.
        viewModel.addressResults.observe(lifecycleOwner) { data: Resource<List<AddressResult>> -> updateResults(this, data) }
    }
}
