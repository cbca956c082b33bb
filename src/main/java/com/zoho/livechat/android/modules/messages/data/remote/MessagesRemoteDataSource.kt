package com.zoho.livechat.android.modules.messages.data.remote

import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.responses.ResponseErrors
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponseBody
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

/** The message calls to the chat's server (the "server_url" setting), each answered as a [SalesIQResponse]. */
internal class MessagesRemoteDataSource {

    private val messagesApiService by lazy {
        DataModule.getRetrofit().create(MessagesApiService::class.java)
    }

    /** The app's name on the chat's server: its screen name, else the app key it was started with. */
    private val screenName: String
        get() = LiveChatUtil.getScreenName() ?: ZohoSalesIQ.Tracking.resolve(null) ?: ""

    suspend fun sendMessage(conversationId: String, clientMessageId: String, visitorId: String?, senderName: String?, text: String, type: String) =
        call { messagesApiService.sendMessage(screenName, conversationId, SendMessageRequest(clientMessageId, visitorId, senderName, text, type)) }

    suspend fun sendAttachment(conversationId: String, clientMessageId: String, visitorId: String?, senderName: String?, file: File, mimeType: String?) =
        call {
            messagesApiService.sendAttachment(
                screenName, conversationId, clientMessageId, visitorId, senderName, file.name,
                file.asRequestBody((mimeType ?: "application/octet-stream").toMediaTypeOrNull()),
            )
        }

    suspend fun getMessages(conversationId: String, fromTime: Long) =
        call { messagesApiService.getMessages(screenName, conversationId, fromTime) }

    // As the other data sources: every error, network failures included, comes back as a failure result.
    private suspend fun <T> call(request: suspend () -> Response<SalesIQResponseBody<T>>): SalesIQResponse<T> = try {
        val response = request()
        val body = response.body()
        if (response.isSuccessful) {
            SalesIQResponse.success(body?.data, response.code(), body?.moreDataAvailable)
        } else {
            ResponseErrors.parse(response, DataModule.getGson())?.let { SalesIQResponse.error(it, response.code()) }
                ?: SalesIQResponse.failure(Exception("HTTP ${response.code()}"))
        }
    } catch (exception: Throwable) {
        SalesIQResponse.failure(exception)
    }
}
