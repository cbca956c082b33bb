/*
 * Holds one resolution entry, mapping the JSON keys id, resolution and order onto nullable fields.
 */
package com.pelberen.sdk.models.userProfile

import com.google.gson.annotations.SerializedName

data class Resolution(
    @SerializedName("id") val id: String? = null,
    @SerializedName("resolution") val resolution: String? = null,
    @SerializedName("order") val order: Int? = null,
)
