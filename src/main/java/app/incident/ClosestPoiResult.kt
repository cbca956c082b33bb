/*
 * Holds the address of the closest point of interest, read from key Poi and null by default.
 */
package app.incident

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult

data class ClosestPoiResult(
    @SerializedName(value = "Poi")
    val value: AddressResult? = null
)
