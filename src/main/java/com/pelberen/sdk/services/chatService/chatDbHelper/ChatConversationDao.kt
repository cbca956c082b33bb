/*
 * Room DAO for CHAT_CONVERSATIONS that adds table-wide and per-id deletes, id counts, a
 * newest-first listing and a participant count to the generic EntityDao operations.
 * removeConversation combines a delete with a recount to report success.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper

import androidx.room.Dao
import androidx.room.Query
import app.core.EntityDao
import com.pelberen.sdk.models.chat.ChatConversation

@Dao
interface ChatConversationDao: EntityDao<ChatConversation> {

    @Query("DELETE FROM CHAT_CONVERSATIONS")
    fun deleteAll()

    @Query("DELETE from CHAT_CONVERSATIONS WHERE conversationId = :chatConversationId")
    fun deleteById(chatConversationId: String)

    @Query("SELECT count(*) from CHAT_CONVERSATIONS WHERE conversationId = :chatConversationId")
    fun countById(chatConversationId: String): Int

    @Query("SELECT * FROM CHAT_CONVERSATIONS ORDER BY date DESC")
    fun getAll(): List<ChatConversation>

    /**
     * Each branch collects one role column from rows whose Actor matches. UNION removes
     * duplicates, so an id found in several columns or rows counts once. All nulls together also
     * count as one row.
     */
    @Query("SELECT count(*) FROM (" +
            "SELECT messageFrom as participantId FROM CHAT_CONVERSATIONS WHERE Actor = :participantId UNION " +
            "SELECT messageTo FROM CHAT_CONVERSATIONS WHERE Actor = :participantId UNION " +
            "SELECT occupantFrom FROM CHAT_CONVERSATIONS WHERE Actor = :participantId Union " +
            "SELECT occupantTo FROM CHAT_CONVERSATIONS WHERE Actor = :participantId" +
            ")"
    )
    fun countByParticipant(participantId: String): Int

    /**
     * Returns true when no row with the id remains afterwards, including when none existed before
     * the call.
     */
    fun removeConversation(chatConversationId: String): Boolean {
        deleteById(chatConversationId)
        return countById(chatConversationId) == 0
    }
}
