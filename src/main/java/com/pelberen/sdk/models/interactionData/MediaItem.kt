package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * A file attached to a task. Missing keys stay null.
 */
data class MediaItem(
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("name")
    val name: String? = null
)
