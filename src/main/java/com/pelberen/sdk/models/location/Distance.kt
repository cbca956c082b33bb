/*
 * Gson model pairing a readable distance text with an optional integer value.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class Distance(
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("value")
    val value: Int? = null
)
