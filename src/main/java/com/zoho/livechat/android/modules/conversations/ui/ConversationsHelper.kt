package com.zoho.livechat.android.modules.conversations.ui

import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.utils.LiveChatUtil
import conversations.entities.Result2
import java.util.concurrent.ConcurrentHashMap

/**
 * The conversations module's shared state: its repositories (made on first use), the callbacks waiting for chats
 * to start, and the chat settings that decide what the chat screen shows.
 */
object ConversationsHelper {

    val commonPreferencesRepository by lazy(CommonPreferencesRepositoryProvider)
    val conversationsRepository by lazy(ConversationsRepositoryProvider)
    val messagesRepository by lazy(MessagesRepositoryProvider)

    /** Callbacks of the app waiting for a chat to start, by acknowledgement key or chat id. */
    val startChatCallbacks by lazy(StartChatCallbacksProvider)

    /** Acknowledgement keys of chats whose start is in progress. */
    val startChatAcknowledgementIds by lazy(StartChatAcknowledgementIdsProvider)

    private val triggeredChats: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Hands [result] to the callback waiting for [chatId], which is then forgotten. */
    @JvmStatic
    fun startChatCallback(chatId: String, result: Result2<VisitorChat?>) {
        startChatCallbacks.remove(chatId)?.onResult(result)
    }

    @JvmStatic
    fun handleStartChatCallback(acknowledgementKey: String, result: Result2<VisitorChat?>) {
        startChatAcknowledgementIds.remove(acknowledgementKey)
        startChatCallback(acknowledgementKey, result)
    }

    /** Reports [result] for the conversation [conversationId] to the callback waiting for it. */
    @JvmStatic
    fun updateConversation(conversationId: String, result: Result2<VisitorChat?>) = startChatCallback(conversationId, result)

    /** Drops the start of the chat [acknowledgementKey]: its callback and its pending state. */
    @JvmStatic
    fun dismissConversation(acknowledgementKey: String?) {
        acknowledgementKey ?: return
        startChatAcknowledgementIds.remove(acknowledgementKey)
        startChatCallbacks.remove(acknowledgementKey)
    }

    @JvmStatic
    fun clearTrigger(chatId: String?) {
        chatId?.let { triggeredChats.remove(it) }
    }

    @JvmStatic
    suspend fun loadDraft(draft: String?, chatId: String? = null) {
        conversationsRepository.saveDraft(chatId ?: LiveChatUtil.TEMP_CHAT_ID, draft)
    }

    private fun setting(key: String, default: Boolean): Boolean =
        LiveChatUtil.preferences?.getBoolean(key, default) ?: default

    @JvmStatic fun isQueuePositionEnabled(): Boolean = setting("queue_position_enabled", true)
    @JvmStatic fun isQueueTitleOnly(): Boolean = setting("queue_title_only", false)
    @JvmStatic fun isReopenAllowed(): Boolean = setting("reopen_allowed", true)

    /** The visitor may not chat when the app blocked them or only one open chat is allowed and one is open. */
    @JvmStatic
    fun isVisitorChatRestricted(): Boolean = setting("visitor_blocked", false) || LiveChatUtil.checkMultipleChatRestriction()
}

/**
 * Tells [callback] whether the visitor may start a chat now: only with a connection, when chatting is not
 * restricted for them, and when no chat of theirs is open unless that chat can no longer be resumed.
 */
internal suspend fun checkCanStartChat(
    isResumeTimeOut: Boolean,
    isChatExists: Boolean,
    isConnectedToInternet: Boolean,
    callback: listeners.ChatCallback<Boolean>,
) {
    val canStart = isConnectedToInternet && !ConversationsHelper.isVisitorChatRestricted() && (!isChatExists || isResumeTimeOut)
    callback.onResult(Result2.success(canStart))
}
