/*
 * Runs paged asset searches against the server and turns the JSON replies into lookup items.
 * searchAssets sends the lowercased text, policy bits, paging window, one source bit and, when a
 * location is found, coordinates. searchNearby sends only paging and coordinates, and tries a
 * second location fetch when the first gives none. Both methods parse Total and the Assets array
 * with Gson, tag each item's assetSource and store the outcome in lastResults, which reset
 * empties. A non-success response produces an empty SearchResults rather than an error.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.util

import android.content.Context
import app.location3.LocationRequest2
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.transport.HttpRc
import com.calvelia.nfresponder.apis.model.transport.asHttpRc
import com.calvelia.nfresponder.apis.model.transport.takeIfSuccess
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupListItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import java.util.Locale

class SearchInterface(private val context: Context) {

    // region Enums
    enum class BitwiseAssetSearchSource(val value : Int) {
        // sent as bitwiseAssetSearchSource by searchAssets(...)
        Assets     (0b00000001),
        /**
         * searchAssets picks only Assets or External, so Users is not sent by either search method
         * here.
         */
        Users      (0b00000010),
        External   (0b00000100)
    }
    // endregion Enums

    class SearchTerms (
        val searchTerm: String = ""
    )

    /**
     * searchTerm is null for nearby results, and totalResults is the number of parsed items
     * whenever the Assets array is present.
     */
    data class SearchResults(
        val searchTerm: SearchTerms? = null,
        val results: List<AssetLookupItem>,
        val totalResults: Int
    ) {

        /**
         * Empty result used on failure and by reset: an empty search term, no items and a count of
         * 0.
         */
        constructor() : this(SearchTerms(), emptyList(), 0)
    }
    // endregion Classes

    // region Properties
    private var lastResults: SearchResults = SearchResults()
    // endregion Properties

    // region Methods
    fun searchAssets(searchTerms: SearchTerms, range: IntRange, isFreeSearch: Boolean = false): SearchResults {
        // TODO decide on pattern for success and error cases
        var results: SearchResults? = null

        val permissionProfileResolver = PermissionProfileResolver()

        val nearbyLocation = LocationRequest2.create(context).fetchLocation()

        // Lowercasing with Locale.ENGLISH keeps the query text independent of the device locale.
        // Paging example: range 8..15 sends start=8 and Limit=8, and an empty range sends Limit=0.
        val url = ServerUrlBuilder()
            .buildApiPath("assets/search/json/#org/#org")
            .appendQueryParameter("text", searchTerms.searchTerm.lowercase(Locale.ENGLISH))
            .appendQueryParameter("SearchPolicy", POLICY_FLAGS.policyBits(permissionProfileResolver.isSearchOnlyInUserPolygonsAssets()).toString())
            .appendQueryParameter("start", range.first.toString())
            .appendQueryParameter("Limit", rangeLength(range).toString())
            .appendQueryParameter("FilterByTypeConfig", "true")
            .appendQueryParameter("callSource", "android")

        // A free search sends External (4), any other search sends Assets (1).
        val bitwiseAssetSearchDirection: BitwiseAssetSearchSource =
            if (isFreeSearch) BitwiseAssetSearchSource.External else BitwiseAssetSearchSource.Assets
        url.appendQueryParameter("bitwiseAssetSearchSource", bitwiseAssetSearchDirection.value.toString());

        // A null location just leaves lat and long out of the query.
        if (nearbyLocation != null) {
            url
                .appendQueryParameter("lat", nearbyLocation.latitude.toString())
                .appendQueryParameter("long", nearbyLocation.longitude.toString())
        }

        // A non-success response leaves results null, so the method falls back to the empty result
        // below.
        val response: HttpRc = ApiClient().get(url.toString()).asHttpRc()
        val success = response.takeIfSuccess()
        if (success != null) {
            val gson = Gson()

            val rootObject = JsonParser.parseString(success.data).asJsonObject
            val totalResults = rootObject.get("Total")?.asInt ?: 0
            val assets = rootObject.get("Assets")?.asJsonArray?.map { it.asJsonObject }?.map {
                // An AssetSource of 1 yields a user item, and any other value yields a list item.
                if (it.get("AssetSource").asInt == 1) {
                    val assetItem = gson.fromJson(it, AssetLookupUserItem::class.java);
                    assetItem.assetSource = AssetSource.User;
                    assetItem
                } else {
                    val assetItem = gson.fromJson(it, AssetLookupListItem::class.java);
                    assetItem.assetSource = AssetSource.Item;
                    assetItem
                }
            }

            // The count prefers the parsed items, so 8 items out of a Total of 40 give
            // totalResults 8; Total is used only when Assets is absent.
            results = SearchResults(searchTerms, assets ?: emptyList(), assets?.count() ?: totalResults)
        }

        val result = results ?: SearchResults()

        // lastResults is overwritten on every call, failures included.
        lastResults = result;

        return result;
    }

    // TODO add searchNearbyQueue
    fun searchNearby(range: IntRange, isFreeSearch: Boolean = false): SearchResults {
        // TODO duplicate with search more richly abstracted (i.e. code identical in both for extraction)
        // TODO decide on pattern for success and error cases
        var results: SearchResults? = null

        // second attempt when the first fetch gives no location
        var nearbyLocation = LocationRequest2.create(context).fetchLocation()
        if (nearbyLocation == null) {
            // Only one retry is made; if it also gives null, the query carries no coordinates.
            nearbyLocation = LocationRequest2.create(context).fetchLocation(100)
        }

        // This query uses startrow, latitude and longitude instead of start, lat and long, and
        // always sends LimitToUserPolygon=false.
        val url = ServerUrlBuilder()
            .buildApiPath("Assets/Query/json/#org/#org")
            .appendQueryParameter("LimitToUserPolygon", "false")
            .appendQueryParameter("startrow", range.first.toString())
            .appendQueryParameter("Limit", rangeLength(range).toString())
            .appendQueryParameter("FilterByTypeConfig", "true")
            .appendQueryParameter("callSource", "android")

        if (nearbyLocation != null) {
            url
                .appendQueryParameter("latitude", nearbyLocation.latitude.toString())
                .appendQueryParameter("longitude", nearbyLocation.longitude.toString())
        }

        val response: HttpRc = ApiClient().get(url.toString()).asHttpRc()
        val success = response.takeIfSuccess()
        if (success != null) {
            val gson = Gson()
            val rootObject = JsonParser.parseString(success.data).asJsonObject
            val totalResults = rootObject.get("Total")?.asInt ?: 0
            // Only items whose latitude and longitude are both present and non-zero are kept.
            val assets =
                rootObject.get("Assets")?.asJsonArray?.map { it.asJsonObject }?.map {
                    val assetItem = gson.fromJson(it, AssetLookupDetailsItem::class.java);
                    assetItem.assetSource = AssetSource.NearBy;
                    assetItem
                }?.filter{ (it.latitude ?: 0.0) != 0.0 && (it.longitude ?: 0.0) != 0.0}

            // Without a location, every kept item gets the distance -999.0.
            if (nearbyLocation == null) {
                assets?.forEach{it.distance = -999.0}
            }

            // Nearby results carry no search term.
            results = SearchResults(null, assets ?: emptyList(), assets?.count() ?: totalResults)
        }

        val result = results ?: SearchResults()

        lastResults = result;

        return result;
    }

    /**
     * Drops the stored outcome of the last search.
     */
    fun reset() {
        lastResults = SearchResults()
    }
    // endregion Methods

    // region Utility functions
    private fun rangeLength(range: IntRange) : Int =
        if (range.isEmpty()) 0 else range.endInclusive - range.start + 1

    class SearchPolicyFlags {
        // bits of the SearchPolicy query parameter; polygonBit limits the search to the user polygon
        private val firstBit = 1;
        private val secondBit = 2;
        private val polygonBit = 4;

        /**
         * Bits 1 and 2 are always set, and 4 is added for polygon-only search, so true gives 7 and
         * false gives 3.
         */
        fun policyBits(searchOnlyInPolygon: Boolean) : Int {
            return firstBit or secondBit or (if(searchOnlyInPolygon) polygonBit else 0);
        }
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 8;
        /**
         * A single shared instance is enough because the flags hold no mutable state.
         */
        private val POLICY_FLAGS = SearchPolicyFlags();
    }
    // endregion Utility functions
}
