/*
 * Gson maps each JSON key named in @SerializedName onto the matching property of this leg model.
 * Because every parameter defaults to null, any key missing from the input simply leaves its
 * property null.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

/**
 * viaWaypoint and trafficSpeedEntry are List<Any>, so Gson fills their elements with its generic
 * maps, lists or primitives rather than typed objects.
 */
data class LegsItem(
    @SerializedName("duration") val duration: Duration? = null,
    @SerializedName("duration_in_traffic") val durationInTraffic: Duration? = null,
    @SerializedName("start_location") val startLocation: StartLocation? = null,
    @SerializedName("distance") val distance: Distance? = null,
    @SerializedName("start_address") val startAddress: String? = null,
    @SerializedName("end_location") val endLocation: EndLocation? = null,
    @SerializedName("end_address") val endAddress: String? = null,
    @SerializedName("via_waypoint") val viaWaypoint: List<Any>? = null,
    @SerializedName("steps") val steps: List<StepsItem>? = null,
    @SerializedName("traffic_speed_entry") val trafficSpeedEntry: List<Any>? = null,
)
