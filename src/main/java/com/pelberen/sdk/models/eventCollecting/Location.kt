/*
 * Optional longitude and latitude pair; each stays null when absent from the JSON.
 */
package com.pelberen.sdk.models.eventCollecting

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("lon")
    var lon: Double? = null,
    @SerializedName("lat")
    var lat: Double? = null
)
