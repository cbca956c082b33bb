/*
 * Top-level interaction message: a Data payload plus destination id and type strings, each null
 * when missing.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

data class InteractionResponse(

    @SerializedName("data")
    val data: Data? = null,

    @SerializedName("destination_id")
    val destinationId: String? = null,

    @SerializedName("type")
    val type: String? = null,
)
