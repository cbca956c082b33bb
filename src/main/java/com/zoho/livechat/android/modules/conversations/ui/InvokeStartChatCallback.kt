package com.zoho.livechat.android.modules.conversations.ui

import listeners.ChatCallback
import com.zoho.livechat.android.VisitorChat
import results.SalesIQResult

/**
 * Invokes the start chat callback and removes it from the callbacks map.
 */
private suspend fun invokeStartChatCallback(chatId: String, result: SalesIQResult<VisitorChat>): ChatCallback<VisitorChat>? {
    // Returns the removed callback, or null if none was registered; onResult runs before removal.
    return ConversationsHelper.startChatCallbacks.let {
        it[chatId]?.onResult(result)
        it.remove(chatId)
    }
}
