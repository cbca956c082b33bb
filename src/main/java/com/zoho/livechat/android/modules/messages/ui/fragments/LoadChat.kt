package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Looks up the chat by chatId, and the result may be null.
 */
internal fun ChatFragment.loadChat(): SalesIQChat? {
    return LiveChatUtil.getChat(chatId)
}
