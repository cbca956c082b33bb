package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * One labelled line of a dialog interaction. Missing keys stay null.
 */
data class ElementsItem(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("value")
    val value: String? = null
)
