/*
 * Gson model of the group attached to a chat message, with every field optional and defaulting to
 * null.
 */
package app.net.model

import com.google.gson.annotations.SerializedName

data class ChatGroup(
    @SerializedName("groupName") val groupName: String? = null,
    @SerializedName("entityType") val entityType: String? = null,
    @SerializedName("entityId") val entityId: String? = null,
    @SerializedName("groupExternalId") val groupExternalId: String? = null,
)
