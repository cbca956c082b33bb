/*
 * A single step within a leg, filled by Gson from the JSON key named in each @SerializedName, with
 * absent keys left null. travelMode, maneuver and htmlInstructions are kept as raw strings, so any
 * markup in htmlInstructions is not parsed here.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class StepsItem(
    @SerializedName("duration") val duration: Duration? = null,
    @SerializedName("start_location") val startLocation: StartLocation? = null,
    @SerializedName("distance") val distance: Distance? = null,
    @SerializedName("travel_mode") val travelMode: String? = null,
    @SerializedName("html_instructions") val htmlInstructions: String? = null,
    @SerializedName("end_location") val endLocation: EndLocation? = null,
    @SerializedName("maneuver") val maneuver: String? = null,
    @SerializedName("polyline") val polyline: Polyline? = null,
)
