package com.zoho.livechat.android.provider

import android.content.ContentResolver
import android.net.Uri
import app.messages.usecases.MigrateChatId
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the conversations of this visitor, keyed by chat id, and removes them from the content provider too.
 */
object CursorUtility {

    private val chats = ConcurrentHashMap<String, SalesIQChat>()
    private val chatTimers = ConcurrentHashMap<String, Long>()

    private fun keyOf(chat: SalesIQChat): String? = chat.chid?.takeIf { it.isNotEmpty() } ?: chat.convID

    /** Stores [chat], replacing the stored one with the same chat id (or conversation id while it has none). */
    @JvmStatic
    fun syncConversation(chat: SalesIQChat?) {
        val chat = chat ?: return
        val key = keyOf(chat) ?: return
        // A chat that got its real chat id replaces the entry kept under its conversation id.
        chat.convID?.let { convId -> if (convId != key) chats.remove(convId) }
        // Another conversation kept under the same (placeholder) chat id, which a new chat takes: it keeps an entry and
        // rows of its own, under its conversation id.
        chats[key]?.takeIf { it.convID != null && it.convID != chat.convID }?.let { previous ->
            previous.chid = previous.convID
            chats[previous.convID!!] = previous
            runBlocking { MigrateChatId(MessagesRepository())(key, previous.convID) }
        }
        chats[key] = chat
    }

    @JvmStatic
    fun getChat(chatId: String?): SalesIQChat? = chatId?.let { chats[it] }

    @JvmStatic
    fun getChatFromConvID(conversationId: String?): SalesIQChat? =
        conversationId?.let { id -> chats.values.firstOrNull { it.convID == id } }

    @JvmStatic
    fun getChats(): List<SalesIQChat> = chats.values.toList()

    /** Removes the chat, from this store and, when [resolver] is given, from the provider rows of that visitor. */
    @JvmStatic
    fun deleteConversation(resolver: ContentResolver?, visitorId: String?, chatId: String?, deleteMessages: Boolean, notify: Boolean) {
        chatId ?: return
        chats.remove(chatId)
        chats.values.removeAll { it.convID == chatId }
        chatTimers.remove(chatId)
        if (resolver != null) {
            delete(resolver, ZohoLDContract.ChatColumns.CONTENT_URI, "CHATID=?", arrayOf(chatId))
        }
        if (deleteMessages && resolver != null) {
            delete(resolver, ZohoLDContract.MessageColumns.CONTENT_URI, "CHATID=?", arrayOf(chatId))
        }
        if (notify && resolver != null) resolver.notifyChange(ZohoLDContract.ChatColumns.CONTENT_URI, null)
    }

    @JvmStatic
    fun delete(resolver: ContentResolver?, uri: Uri, where: String?, args: Array<String?>?): Int {
        if (uri == ZohoLDContract.ChatColumns.CONTENT_URI && where == "CHATID=?") {
            args?.firstOrNull()?.let { chats.remove(it) }
        }
        return try {
            resolver?.delete(uri, where, args) ?: 0
        } catch (e: IllegalArgumentException) {
            // No provider serves this authority on the device.
            0
        }
    }

    /** Records when the waiting timer of [chatId] ended, off the caller's thread. */
    @JvmStatic
    fun endChatTimerAsync(chatId: String?) {
        chatId ?: return
        Thread { chatTimers[chatId] = System.currentTimeMillis(); chats[chatId]?.timerEndTime = System.currentTimeMillis() }.start()
    }
}
