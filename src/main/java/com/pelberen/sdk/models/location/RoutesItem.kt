/*
 * A single route read from JSON, holding its legs in list order plus an overview polyline, either
 * of which is null when missing.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class RoutesItem(
    @SerializedName("legs")
    val legs: List<LegsItem>? = null,
    @SerializedName("overview_polyline")
    val overviewPolyline: Polyline? = null
)
