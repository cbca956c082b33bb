/*
 * Gson model holding an optional longitude and latitude, both defaulting to null.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class EndLocation(
    @SerializedName("lng")
    val lng: Double? = null,
    @SerializedName("lat")
    val lat: Double? = null
)
