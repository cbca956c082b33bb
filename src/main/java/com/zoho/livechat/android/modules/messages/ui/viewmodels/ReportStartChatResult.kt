/*
 * Reports the result of starting a chat to ConversationsHelper.startChatCallback. The result is a
 * success holding the visitor chat object when a chat with that id is found, and a ChatNotFound
 * error otherwise.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import com.zoho.livechat.android.utils.LiveChatUtil

import conversations.entities.ChatError
import conversations.entities.Result2

internal suspend fun reportStartChatResult(chatId: String) {
    ConversationsHelper.startChatCallback(
        chatId,
        LiveChatUtil.getChatWithAnyId(chatId)?.let {
            Result2.success(LiveChatUtil.getVisitorChatObject(it))
        } ?: kotlin.run {
            Result2.error(ChatError.ChatNotFound)
        }
    )
}
