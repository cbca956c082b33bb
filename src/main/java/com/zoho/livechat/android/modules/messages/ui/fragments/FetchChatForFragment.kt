package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Passes the fragment's chatId value as the chat id.
 */
suspend fun fetchChatForFragment(fragment: ChatFragment): SalesIQChat? = LiveChatUtil.getChat(fragment.chatId)
