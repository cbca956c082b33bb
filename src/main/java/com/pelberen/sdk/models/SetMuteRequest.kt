package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Body of the request that mutes or unmutes a contact.
 */
data class SetMuteRequest(
    @SerializedName("mute") val mute: Boolean
)
