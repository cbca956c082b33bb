package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * Payload of the open_contact, mute_contact and unmute_contact interactions.
 */
data class OpenContactData(
    @SerializedName("contact_id")
    val contactId: String? = null
)
