/*
 * Gson reads an "id" and "display_name" pair from JSON; absent keys stay null.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

data class ValuesItem(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("display_name")
    val displayName: String? = null
)
