package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * A task's map position. Missing keys stay null.
 */
data class Location(
    @SerializedName("lat")
    val lat: Double? = null,
    @SerializedName("lon")
    val lon: Double? = null
)
