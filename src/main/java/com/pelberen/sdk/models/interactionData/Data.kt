/*
 * Payload of an interaction response, linking an item id to its interaction id and value. Context
 * stays a raw Gson JsonObject, so its keys are read by hand.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class Data(

    @SerializedName("item_type")
    val itemType: String? = null,

    @SerializedName("context")
    val context: JsonObject? = null,

    @SerializedName("id")
    val id: String? = null,

    @SerializedName("interaction_id")
    val interactionId: String? = null,

    @SerializedName("value")
    val value: String? = null,
)
