package com.zoho.livechat.android.modules.conversations.ui

import listeners.ChatCallback
import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.models.SalesIQChat
import conversations.entities.ChatError
import results.SalesIQResult

/**
 * Delivers the visitor chat to the callback, or a not-found error when no chat exists.
 */
private suspend fun deliverChatResult(chat: SalesIQChat?, callback: ChatCallback<VisitorChat>, visitorChat: VisitorChat?) {
    // Success depends only on chat being non-null; visitorChat is passed through as is, even when
    // null.
    if (chat != null) {
        callback.onResult(SalesIQResult.success(visitorChat))
    } else {
        callback.onResult(SalesIQResult.error(ChatError.NOT_FOUND))
    }
}
