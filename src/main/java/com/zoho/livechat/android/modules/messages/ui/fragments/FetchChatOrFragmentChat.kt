package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * fragment.chat is used only when the lookup by chatId returns null.
 */
suspend fun fetchChatOrFragmentChat(fragment: ChatFragment): SalesIQChat? =
    LiveChatUtil.getChat(fragment.chatId) ?: fragment.chat
