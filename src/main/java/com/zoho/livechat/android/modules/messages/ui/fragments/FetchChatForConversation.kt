package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * getSearchQuery is tried as a conversation id first, then getChid2 as a chat id.
 */
suspend fun fetchChatForConversation(fragment: ChatFragment): SalesIQChat? =
    LiveChatUtil.getChatFromConvID(fragment.getSearchQuery()) ?: LiveChatUtil.getChat(fragment.getChid2())
