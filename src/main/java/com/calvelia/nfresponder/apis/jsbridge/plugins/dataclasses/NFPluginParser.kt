/*
 * Holds Gson-mapped data classes for plugin arguments and a helper that parses the first element
 * of a bridge argument array into one of them. ReportEventData keeps its value as raw JSON and
 * maps it to a typed ReportEventParams by event name.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins.dataclasses

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import org.json.JSONArray

object NFPluginParser
{
    interface Data

    data class BarcodeFormats(
        @SerializedName("supportQR") val supportQR: Boolean = true,
        @SerializedName("supportBarcode") val supportBarcode: Boolean = true
    ): Data

    data class LatLong(
        val lat: Double = 0.0,
        val long: Double = 0.0,
        val valid: Boolean = false
    ): Data

    data class ReportEventData(
        @SerializedName("name") val name: String,
        @SerializedName("value") val params: JsonElement
    ): Data {
        /**
         * Recomputed on every access, and "updateQuota" is parsed again each time. Unknown names
         * give None.
         */
        val parsedParams: ReportEventParams
            get() = when(name) {
                "reporterQuotaExhausted" -> ReportEventParams.QuotaExhaustedParams
                "updateQuota" -> gson.fromJson(params, ReportEventParams.UpdateQuota::class.java)
                else -> ReportEventParams.None
            }
    }

    // One lazily created Gson, shared by parse1st and parsedParams.
    private val gson: Gson by lazy { Gson() }

    sealed class ReportEventParams {
        object None: ReportEventParams()
        object QuotaExhaustedParams: ReportEventParams()
        data class UpdateQuota(
            @SerializedName("total") val total: Int? = -1,
            @SerializedName("used") val used: Int? = -1
        ): ReportEventParams()
    }

    // Only index 0 is read, as JSON text, and any later elements are ignored.
    fun <T: Data> parse1st(jsonArray: JSONArray, type: Class<T>): T =
        gson.fromJson(jsonArray.optString(0), type);
}
