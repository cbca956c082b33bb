/*
 * Gson wrapper for the indoor_hotspots array; the list is nullable and has no default.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class HotSpotResult(
    @SerializedName("indoor_hotspots")
    val indoorHotspots: List<Hotspot>?
)
