/*
 * Room DAO for CHAT_MESSAGES that adds bulk updates of unread and state per conversation, lookups
 * by message id, stanza id and state, and an existence check to EntityDao's generic operations.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper

import androidx.room.Dao
import androidx.room.Query
import app.core.EntityDao
import com.pelberen.sdk.models.chat.ChatConversationMessageState
import com.pelberen.sdk.models.chat.ChatMessage

@Dao
interface ChatMessageDao: EntityDao<ChatMessage> {

    /**
     * Returns the number of changed rows, which is 0 when the conversation has no messages.
     */
    @Query("UPDATE CHAT_MESSAGES SET unread = :unread WHERE chatConversationId = :chatConversationId")
    fun updateUnread(chatConversationId: String, unread: Boolean): Int

    @Query("DELETE FROM CHAT_MESSAGES")
    fun deleteAll()

    @Query("SELECT * FROM CHAT_MESSAGES WHERE chatMessageId = :chatMessageId LIMIT 1")
    fun getById(chatMessageId: String): ChatMessage

    /**
     * A stanza id is only matched inside the given conversation. LIMIT 1 keeps one row if several
     * match.
     */
    @Query("SELECT * FROM CHAT_MESSAGES WHERE stanzaId = :stanzaMessageId AND chatconversationId = :chatConversationId LIMIT 1")
    fun getByStanzaId(chatConversationId: String, stanzaMessageId: String): ChatMessage

    @Query("SELECT * FROM CHAT_MESSAGES WHERE chatMessageState = :chatConversationMessageState ORDER BY date DESC")
    fun getByState(chatConversationMessageState: ChatConversationMessageState): List<ChatMessage>

    @Query("SELECT * FROM CHAT_MESSAGES WHERE chatConversationId = :conversationId ORDER BY date DESC LIMIT 1")
    fun getLastMessage(conversationId: String): ChatMessage

    /**
     * The state is passed as the raw Int, the same value the state converter stores.
     */
    @Query("UPDATE CHAT_MESSAGES SET chatMessageState = :state WHERE chatConversationId = :chatConversationId")
    fun updateStateByConversation(chatConversationId: String, state: Int) : Int

    /**
     * SQLite returns 0 or 1 for the comparison, and Room maps that to the Boolean. For example,
     * three matching rows give true.
     */
    @Query("SELECT count(chatMessageId) > 0 FROM 'CHAT_MESSAGES' WHERE chatConversationId = :chatConversationId AND stanzaId = :stanzaId")
    fun exists(chatConversationId: String, stanzaId: String): Boolean

    /**
     * Only messages with privateMessage = 0 change state. Private messages keep their current
     * state.
     */
    @Query("UPDATE CHAT_MESSAGES SET chatMessageState = :toState WHERE chatMessageState = :fromState AND privateMessage = 0")
    fun migrateState(
        fromState: String,
        toState: String
    )
}
