package app.incident

import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.google.gson.annotations.SerializedName

/**
 * Response of Poi/DynamicQuery2: the POIs that match the query, as address results.
 */
data class DynamicQueryResponse(
    @SerializedName("Results")
    val results: List<AddressResult> = emptyList(),
)
