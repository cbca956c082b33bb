/*
 * Wraps the "points" string of a JSON polyline object, which stays null when that key is absent.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class Polyline(
    @SerializedName("points")
    val points: String? = null,
)
