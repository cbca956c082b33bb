/*
 * Room DAO for MESSAGE_REACTIONS that finds and deletes reactions by message and sender, lists all
 * reactions of a message and clears the table.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper

import androidx.room.Dao
import androidx.room.Query
import app.core.EntityDao
import com.pelberen.sdk.models.chat.MessageReaction

@Dao
interface MessageReactionDao : EntityDao<MessageReaction> {
    /**
     * Returns null when the sender has no reaction on the message. LIMIT 1 keeps one row if
     * several exist.
     */
    @Query("SELECT * FROM MESSAGE_REACTIONS WHERE message_id = :messageId AND sender_id = :senderId LIMIT 1")
    fun getByMessageAndSender(messageId: String, senderId: String): MessageReaction?

    @Query("DELETE FROM MESSAGE_REACTIONS WHERE message_id = :messageId AND sender_id = :senderId")
    fun deleteByMessageAndSender(messageId: String, senderId: String): Int

    /**
     * Returns an empty list when the message has no reactions.
     */
    @Query("SELECT * FROM MESSAGE_REACTIONS WHERE message_id = :messageId")
    fun getByMessage(messageId: String): List<MessageReaction>

    @Query("DELETE FROM MESSAGE_REACTIONS")
    fun deleteAll()
}
