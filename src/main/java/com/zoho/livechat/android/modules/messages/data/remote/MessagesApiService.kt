package com.zoho.livechat.android.modules.messages.data.remote

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponseBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The message calls of the chat's server: sending a text or a file into a conversation, and reading its transcript. */
interface MessagesApiService {
    @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
    suspend fun sendMessage(
        @Path("screen_name") screenName: String,
        @Path("conversation_id") conversationId: String,
        @Body body: SendMessageRequest,
    ): Response<SalesIQResponseBody<RemoteMessage>>

    /** Uploads a file's bytes (its type in the body's content type) as a message of the conversation. */
    @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/attachments")
    suspend fun sendAttachment(
        @Path("screen_name") screenName: String,
        @Path("conversation_id") conversationId: String,
        @Query("client_message_id") clientMessageId: String,
        @Query("visitor_id") visitorId: String?,
        @Query("sender_name") senderName: String?,
        @Query("file_name") fileName: String,
        @Body file: RequestBody,
    ): Response<SalesIQResponseBody<RemoteMessage>>

    /** The conversation's messages after [fromTime] (ms), oldest first. */
    @GET("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
    suspend fun getMessages(
        @Path("screen_name") screenName: String,
        @Path("conversation_id") conversationId: String,
        @Query("from_time") fromTime: Long,
    ): Response<SalesIQResponseBody<List<RemoteMessage>>>
}

class SendMessageRequest(
    @SerializedName("client_message_id") val clientMessageId: String,
    @SerializedName("visitor_id") val visitorId: String?,
    @SerializedName("sender_name") val senderName: String?,
    val text: String,
    val type: String,
)

/** A message as the chat's server sends it. */
class RemoteMessage(
    val id: String,
    @SerializedName("client_message_id") val clientMessageId: String?,
    val sender: String?,
    @SerializedName("sender_name") val senderName: String?,
    val type: String?,
    val text: String?,
    val time: Long,
    val attachment: RemoteAttachment?,
)

class RemoteAttachment(
    @SerializedName("file_id") val fileId: String,
    @SerializedName("file_name") val fileName: String?,
    val size: Long,
    @SerializedName("content_type") val contentType: String?,
)
