/*
 * Gson model of a channel's details that maps JSON keys onto a data class with defaults for
 * optional fields. It also derives a typed channel kind and offers a blank placeholder instance.
 */
package com.calvelia.nfresponder.apis.features.channels.model

import app.net.model.ChannelMember

import com.google.gson.annotations.SerializedName

data class ChannelDetails(
    @SerializedName("groupMembers")
    val groupMembers: List<ChannelMember> = mutableListOf(),

    @SerializedName("externalId")
    val externalId: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("type")
    val type: String = "department",

    @SerializedName("entityId")
    val entityId: String,

    @SerializedName("icon")
    val icon: String? = null,

    @SerializedName("location")
    val location: String? = null,

    @SerializedName("status")
    val status: Int = 0,

    @SerializedName("membersCount")
    val membersCount: Int = 0,

    @SerializedName("creatorId")
    val creatorId: Int = 0

) {
    /**
     * Finds the first Channel.Type entry whose value equals type, and falls back to Group when
     * none matches.
     */
    val channelType: Channel.Type
        get() = Channel.Type.entries.firstOrNull {
            it.value == type
        } ?: Channel.Type.Group

    companion object {
        /**
         * The arguments are positional, so icon and location become blank strings here rather than
         * null.
         */
        val empty = ChannelDetails(emptyList(), "", "", "", "", "", "", 0, 0, 0)
    }
}
