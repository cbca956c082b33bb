/*
 * Gson reads the JSON "color" and "count" keys into this; absent keys stay null.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

data class Timer(
    @SerializedName("color")
    val color: String? = null,
    @SerializedName("count")
    val count: Int? = null
)
