/*
 * Holds one incident channel as read from JSON, with each property bound to its JSON key by
 * @SerializedName. Every property has a default, so an absent key leaves an empty string, zero,
 * false or an empty list.
 */
package app.net.model

import com.google.gson.annotations.SerializedName

/**
 * groupMembers has the element type Any, so the code fixes no shape for a member entry.
 */
data class IncidentChannel(
    @SerializedName("groupMembers")
    val groupMembers: List<Any> = listOf(),
    @SerializedName("externalId")
    val externalId: String = "",
    @SerializedName("creationTime")
    val creationTime: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("type")
    val type: String = "",
    @SerializedName("entityId")
    val entityId: String = "",
    @SerializedName("icon")
    val icon: String = "",
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("membersCount")
    val membersCount: Int = 0,
    @SerializedName("creatorId")
    val creatorId: Long = 0,
    @SerializedName("isVisible")
    val isVisible: Boolean = false,
    @SerializedName("info")
    val info: String = "",
)
