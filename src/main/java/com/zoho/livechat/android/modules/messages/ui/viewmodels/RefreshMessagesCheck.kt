package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Refreshes messages when the chat is unknown or has no visitor id yet.
 */
internal class RefreshMessagesCheck(
    private val conversationId: String,
    private val chatId: String,
    private val model: ChatViewModel,
) {
    suspend operator fun invoke() {
        // Looks up by conversation id first and falls back to chat id.
        val chat: SalesIQChat? =
            LiveChatUtil.getChatFromConvID(conversationId) ?: LiveChatUtil.getChat(chatId)
        // Also true when neither lookup finds a chat.
        if (chat?.visitorid == null) {
            model.refreshMessages.acknowledgeMessages(conversationId, chatId)
        }
    }
}
