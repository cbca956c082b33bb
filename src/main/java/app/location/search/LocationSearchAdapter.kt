/*
 * Turns typed text into address suggestions for a list. The filter looks up the text on a worker
 * thread: first in an LRU cache, then with the platform geocoder, and, if that finds nothing, with
 * a web geocoding service. The addresses are wrapped in AddressResults. publishResults copies
 * their summaries into items and notifies the adapter, and getView shows each summary's
 * description in a single-line text row.
 */
package app.location.search

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import app.net.ApiClient
import app.time2.TimeUtil
import location.geo.AddressSummary
import org.json.JSONObject
import java.util.Locale

class LocationSearchAdapter(
	val context: Context,
) :
	BaseAdapter(), Filterable {
	/**
	 * Holds its own copy of the addresses and builds their summaries lazily. The summary list is
	 * fixed at the first getResults call, so every addAddresses call must come before it.
	 */
	class AddressResults(addresses: List<Address>) {
		private val addresses = ArrayList(addresses)
		private val lazyResults = lazy {
			val owner = this
			buildList {
				owner.addresses
					.forEach { address: Address ->
						add(AddressSummary(address))
					}
			}
		}
		
		fun addAddresses(items: List<Address>) {
			addresses.addAll(items)
		}
		
		fun getResults(): List<AddressSummary> = lazyResults.value
		
		fun getAddresses(): ArrayList<Address> = addresses
		
		fun hasNoAddresses(): Boolean = addresses.isEmpty()
	}
	
	inner class GeocodingFilter : Filter() {
		/**
		 * Set to the current time when the web service answers with its query-limit status.
		 */
		private var retryAfterMillis: Long = 0

		private fun geocode(constraint: String): AddressResults {
			val results = AddressResults(listOf())
			// Waits 400 ms on the filter's worker thread before each uncached lookup.
			Thread.sleep(400)
			
			// Asks for at most 40 matches; a null reply is treated as an empty list.
			val addresses =
				Geocoder(context, Locale.getDefault())
					.getFromLocationName(constraint, 40)

			results.addAddresses(addresses ?: listOf())
			
			// Fall back to the web geocoding service when the platform geocoder finds nothing.
			if (results.hasNoAddresses()) {
				results.addAddresses(fetchGoogleGeocode(constraint)?.getAddresses() ?: listOf())
			}
			return results
		}
		
		private fun fetchGoogleGeocode(constraint: String): AddressResults? {
			val url =
				Uri.parse("https://maps.googleapis.com/maps/api/geocode/json")
					.buildUpon()
					.appendQueryParameter("address", constraint)
					.appendQueryParameter("language", Locale.getDefault().toString())
					.toString()

			val json =
				ApiClient()
					.get(url, ApiClient.defaultHeaders(), null)
					.json()

			// Status OK yields one Address per entry in "results". Any other status, including the
			// query-limit case, yields null, which geocode treats as no addresses.
			return if (json.optString("status") == "OK") {
				val anchor =
					json.optJSONArray("results")
						?.let { comps ->
							(0 until comps.length())
								.map { i ->
									comps.optJSONObject(i)
								}
						}
						?.map(::parseAddress)
						?.let { addresses ->
							AddressResults(addresses)
						}
				
				anchor
			} else if (json.optString("status") == "OVER_QUERY_LIMIT") {
				// Remember when the query limit was hit.
				retryAfterMillis = TimeUtil.systemNowMillis()
				null
			} else {
				null
			}
		}

		private fun parseAddress(json: JSONObject): Address {
			val addr = Address(Locale.getDefault())
			buildList {
				json.optJSONArray("address_components")
					?.let { comps ->
						(0 until comps.length())
							.mapNotNull { i -> comps.getJSONObject(i) }
					}
					?.let { comps2 ->
						addAll(comps2)
					}
			}
				.mapNotNull { comp -> comp.optString("short_name") }
				.let { shortNames ->
					for ((i, str) in shortNames.withIndex()) {
						addr.setAddressLine(i, str)
					}
				}
			
			// -1000.0 marks a missing coordinate.
			addr.latitude = json.optJSONObject("geometry")?.optJSONObject("location")?.optDouble("lat", -1000.0) ?: -1000.0
			addr.longitude = json.optJSONObject("geometry")?.optJSONObject("location")?.optDouble("lng", -1000.0) ?: -1000.0
			
			return addr
		}

		override fun performFiltering(constraint: CharSequence?): FilterResults {
			var candidates: AddressResults? = null
			val results = FilterResults()
			val constraintStr = constraint.toString()
			
			// Reuse cached results for a constraint that was already looked up.
			if (addressCache.get(constraintStr)?.run { candidates = this} is Unit) {
			} else {
				candidates = geocode(constraintStr)
				addressCache.put(constraintStr, candidates)
			}
			
			results.values = candidates
			// The number of summaries, or 0 when nothing was found.
			results.count =
				candidates
					?.getResults()
					?.size ?: 0
			
			return results
		}

		/**
		 * Runs after performFiltering. An empty result invalidates the list; any other result
		 * replaces items and refreshes the rows.
		 */
		override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
			items =
				(results
					?.values as? AddressResults)
					?.getResults()
					?: listOf()
			if (
				items
					.isEmpty()
			) {
				notifyDataSetInvalidated()
			} else {
				notifyDataSetChanged()
			}
		}
	}
	
	private val filter = GeocodingFilter()
	/**
	 * Keeps up to 100 constraint strings with their results, evicting the least recently used
	 * entry first.
	 */
	val addressCache = LruCache<String, AddressResults>(100)
	var items: List<AddressSummary> = listOf()
	
	override fun getFilter(): GeocodingFilter = filter
	
	override fun getItem(position: Int): AddressSummary = items[position]
	
	override fun getCount(): Int = items.size
	
	override fun getItemId(position: Int): Long = position.toLong()
	
	/**
	 * Casts the row to TextView, which matches the built-in single-line item layout; recycled rows
	 * are reused as they are.
	 */
	override fun getView(
		position: Int,
		convertView: View?,
		parent: ViewGroup?,
	): View =
		(
			convertView ?: View.inflate(
				context,
				android.R.layout.simple_list_item_1,
				null,
			)
		)
			.let { v ->
				(v as TextView).apply {
					text =
						getItem(position)
							.describe()
				}
			}
	
	companion object
}
