package com.zoho.livechat.android.modules.conversations.data.remote

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponseBody
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The conversation calls of the chat's server: the departments that take chats, starting a conversation, the visitor
 * ending it, and its transcript mailed.
 */
interface ConversationsApiService {
    @GET("visitor/v2/{screen_name}/departments")
    suspend fun getDepartments(@Path("screen_name") screenName: String): Response<SalesIQResponseBody<List<RemoteDepartment>>>

    /** Starts the conversation with the visitor's question, for a department. */
    @POST("visitor/v2/{screen_name}/conversations")
    suspend fun startConversation(
        @Path("screen_name") screenName: String,
        @Body body: StartConversationRequest,
    ): Response<SalesIQResponseBody<RemoteConversation>>

    @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/end")
    suspend fun endConversation(
        @Path("screen_name") screenName: String,
        @Path("conversation_id") conversationId: String,
        @Body body: VisitorRequest,
    ): Response<SalesIQResponseBody<RemoteConversation>>

    /** Has the server mail the conversation's transcript to the visitor's addresses. */
    @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/transcript")
    suspend fun sendTranscript(
        @Path("screen_name") screenName: String,
        @Path("conversation_id") conversationId: String,
        @Body body: VisitorRequest,
    ): Response<SalesIQResponseBody<RemoteConversation>>

    companion object {
        /** The service on the chat's server (the "server_url" setting), under the app's screen name. */
        fun create(): ConversationsApiService = DataModule.getRetrofit().create(ConversationsApiService::class.java)

        val screenName: String get() = LiveChatUtil.getScreenName() ?: ZohoSalesIQ.Tracking.resolve(null) ?: ""
    }
}

class StartConversationRequest(
    @SerializedName("conversation_id") val conversationId: String,
    @SerializedName("visitor_id") val visitorId: String?,
    @SerializedName("sender_name") val senderName: String?,
    @SerializedName("department_id") val departmentId: String?,
    val question: String?,
    @SerializedName("client_message_id") val clientMessageId: String?,
    @SerializedName("app_id") val appId: String?,
)

class VisitorRequest(@SerializedName("visitor_id") val visitorId: String?, val emails: List<String>? = null)

class RemoteConversation(val id: String, @SerializedName("department_id") val departmentId: String?)

class RemoteDepartment(val id: String, val name: String?, val available: Boolean)
