package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * conversationId is tried as a conversation id first, then chatId as a chat id.
 */
suspend fun fetchChatForConversation(fragment: ChatFragment): SalesIQChat? =
    LiveChatUtil.getChatFromConvID(fragment.conversationId) ?: LiveChatUtil.getChat(fragment.chatId)
