package geocode

import com.google.gson.annotations.SerializedName

/**
 * Reverse-geocoding reply of the maps geocode endpoint, read by Gson. Only the fields the callers
 * use are kept: the result list, and per result its formatted address and place id.
 */
data class GeocodeResponse(
    @SerializedName("results") val results: List<Result>? = null,
    @SerializedName("status") val status: String? = null,
) {
    data class Result(
        @SerializedName("formatted_address") val address: String? = null,
        @SerializedName("place_id") val placeId: String = "",
    )
}
