package com.zoho.livechat.android.modules.conversations.data

import android.content.Context
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.remote.ConversationsApiService
import com.zoho.livechat.android.modules.conversations.data.remote.StartConversationRequest
import com.zoho.livechat.android.provider.CursorUtility
import java.util.concurrent.ConcurrentHashMap
import result.OperationResult

/**
 * The visitor's conversations on this device: their chats (kept by [CursorUtility]), drafts, unread counts, the
 * time of their newest message, and which of them this device has joined.
 */
class ConversationsRepository {

    private fun <T> ok(data: T): OperationResult<T> = OperationResult.success(data)
    private fun <T> fail(message: String): OperationResult<T> = OperationResult.failure(OperationResult.Error(-1, message))

    private fun chatOf(id: String?): SalesIQChat? = CursorUtility.getChat(id) ?: CursorUtility.getChatFromConvID(id)

    /** Starts the conversation [conversationId] on the chat's server with the visitor's [question] (its message [questionId]). */
    suspend fun startConversation(
        conversationId: String, visitorId: String?, visitorName: String?, departmentId: String?, question: String?,
        questionId: String?, appId: String?,
    ): OperationResult<Unit> = try {
        val response = ConversationsApiService.create().startConversation(
            ConversationsApiService.screenName,
            StartConversationRequest(conversationId, visitorId, visitorName, departmentId, question, questionId, appId),
        )
        if (response.isSuccessful) ok(Unit) else fail("the chat's server did not start $conversationId: HTTP ${response.code()}")
    } catch (e: Exception) {
        fail("the chat's server did not start $conversationId: $e")
    }

    /** The departments that take chats, as the chat's server lists them. */
    suspend fun getDepartments(): OperationResult<List<Department>> = try {
        val response = ConversationsApiService.create().getDepartments(ConversationsApiService.screenName)
        val departments = response.body()?.data
        if (response.isSuccessful && departments != null) ok(departments.map { Department(it.id, it.name, it.available) })
        else fail("no departments: HTTP ${response.code()}")
    } catch (e: Exception) {
        fail("no departments: $e")
    }

    /** Records that this device takes part in [conversationId], whose chat is [chatId]. */
    suspend fun joinConversation(chatId: String?, conversationId: String?): OperationResult<Unit> {
        if (chatId == null || conversationId == null) return fail("chat id and conversation id are needed")
        Store.joinedConversationIds[conversationId] = chatId
        return ok(Unit)
    }

    suspend fun getJoinedConversationIds(): OperationResult<Set<String>> = ok(Store.joinedConversationIds.keys.toSet())

    suspend fun clearJoinedConversationIds(): OperationResult<Unit> {
        Store.joinedConversationIds.clear()
        return ok(Unit)
    }

    /** Forgets every conversation of the visitor. */
    suspend fun clearConversations(): OperationResult<Unit> {
        CursorUtility.getChats().forEach { CursorUtility.deleteConversation(null, it.visitorid, it.chid, false, false) }
        Store.drafts.clear()
        Store.latestMessageTimes.clear()
        Store.joinedConversationIds.clear()
        return ok(Unit)
    }

    suspend fun saveDraft(chatId: String?, draft: String?): OperationResult<Unit> {
        chatId ?: return fail("no chat id")
        if (draft.isNullOrEmpty()) Store.drafts.remove(chatId) else Store.drafts[chatId] = draft
        chatOf(chatId)?.draft = draft
        return ok(Unit)
    }

    /** Moves the draft typed in a form into the chat's own draft, once. */
    suspend fun loadDraftFromForms(chatId: String?): OperationResult<String?> {
        chatId ?: return fail("no chat id")
        val draft = Store.formDrafts.remove(chatId) ?: return ok(null)
        saveDraft(chatId, draft)
        return ok(draft)
    }

    fun saveFormDraft(chatId: String, draft: String) {
        Store.formDrafts[chatId] = draft
    }

    suspend fun getLatestMessageTime(chatId: String?): OperationResult<Long> =
        ok(chatId?.let { Store.latestMessageTimes[it] ?: chatOf(it)?.lastmsgtime } ?: 0L)

    suspend fun updateLatestMessageTime(chatId: String?, time: Long): OperationResult<Unit> {
        chatId ?: return fail("no chat id")
        Store.latestMessageTimes[chatId] = time
        chatOf(chatId)?.let { it.lastmsgtime = maxOf(it.lastmsgtime, time) }
        return ok(Unit)
    }

    suspend fun updateUnreadCount(chatId: String?, unreadCount: Int): OperationResult<Unit> {
        val chat = chatOf(chatId) ?: return fail("no chat $chatId")
        chat.unreadCount = unreadCount
        CursorUtility.syncConversation(chat)
        return ok(Unit)
    }

    /** The status text of [key] for [chatId], else the app-wide one. */
    fun getFlowMessage(chatId: String?, key: String): String? =
        chatId?.let { Store.flowMessages["$it:$key"] } ?: Store.flowMessages[key]

    /** Takes a status text as the server sent it, for one chat or, without [chatId], for all. */
    fun setFlowMessage(chatId: String?, key: String, text: String?) {
        val storeKey = if (chatId == null) key else "$chatId:$key"
        if (text == null) Store.flowMessages.remove(storeKey) else Store.flowMessages[storeKey] = text
    }

    private object Store {
        val flowMessages = ConcurrentHashMap<String, String>()
        val drafts = ConcurrentHashMap<String, String>()
        val formDrafts = ConcurrentHashMap<String, String>()
        val latestMessageTimes = ConcurrentHashMap<String, Long>()
        val joinedConversationIds = ConcurrentHashMap<String, String>()
    }

    companion object {
        @JvmStatic
        fun create(context: Context): ConversationsRepository = ConversationsRepository()

        @JvmStatic
        fun getInstance(context: Context): ConversationsRepository = create(context)
    }
}
