package app.net.model

import com.google.gson.annotations.SerializedName

/**
 * نموذج رسالة من الـ API
 */
data class ChatMessage(
    @SerializedName("organizationId") val organizationId: Long? = null,
    @SerializedName("user") val user: ChatUser? = null,
    @SerializedName("time") val time: String? = null,
    @SerializedName("group") val group: ChatGroup? = null,
    @SerializedName("broadCastToClients") val broadcastToClients: Boolean? = null,
    @SerializedName("commandSourceType") val commandSourceType: Int? = null,
    @SerializedName("messageId") val messageId: String? = null,
    @SerializedName("externalUserId") val externalUserId: String? = null,
    @SerializedName("payloadType") val payloadType: String? = null,
    @SerializedName("payload") val payload: ChatPayload? = null,
)
