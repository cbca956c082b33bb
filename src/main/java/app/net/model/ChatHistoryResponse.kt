/*
 * Gson model of one page of chat history and the cursor for the following page.
 */
package app.net.model

import com.google.gson.annotations.SerializedName

/**
 * استجابة جلب تاريخ الرسائل
 */
data class ChatHistoryResponse(
    @SerializedName("messages") private val messages: List<ChatMessage>? = null,
    @SerializedName("nextCursor") val nextCursor: String? = null,
) {
    /**
     * A missing messages array reads as an empty list.
     */
    val messagesOrEmpty: List<ChatMessage> get() = messages ?: emptyList()
}
