/*
 * Coordinate model whose lon property is read from the JSON key "long"; both default to 0.0.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class Geolocation (
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("long") val lon: Double = 0.0
)
