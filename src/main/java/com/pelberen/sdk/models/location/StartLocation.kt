/*
 * Coordinate pair read from the JSON "lat" and "lng" keys, each left null when its key is missing.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class StartLocation(
    @SerializedName("lng") val lng: Double? = null,
    @SerializedName("lat") val lat: Double? = null,
)
