package com.zoho.livechat.android.modules.uts.ui.helpers

import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import java.util.concurrent.ConcurrentHashMap

/** The chats that wait for a bot triggered by the visitor tracking, by conversation id. */
object UtsHelper {

    private val waitingChats = ConcurrentHashMap<String, WaitingChatDetails>()

    @JvmStatic
    fun getWaitingChatDetails(conversationId: String?): WaitingChatDetails? = conversationId?.let { waitingChats[it] }

    @JvmStatic
    fun setWaitingChatDetails(conversationId: String?, details: WaitingChatDetails) {
        conversationId?.let { waitingChats[it] = details }
    }

    @JvmStatic
    fun removeWaitingChatDetails(conversationId: String?) {
        conversationId?.let { waitingChats.remove(it) }
    }

    @JvmStatic
    fun clearWaitingChat(conversationId: String?) = removeWaitingChatDetails(conversationId)
}
