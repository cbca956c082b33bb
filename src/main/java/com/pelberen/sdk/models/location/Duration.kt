/*
 * Gson model pairing a readable duration text with an optional integer value.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class Duration(
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("value")
    val value: Int? = null
)
