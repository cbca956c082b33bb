/*
 * Provides the SQLCipher-encrypted Room database Chat.db for messages, conversations and
 * reactions, built once on first request and then shared. ChatConverters maps the custom column
 * types. Room generates the steps from version 1 to 2 and from 2 to 3. A stored version with no
 * path is wiped by the destructive fallback.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.pelberen.sdk.models.chat.ChatConversation
import com.pelberen.sdk.models.chat.ChatMessage
import com.pelberen.sdk.models.chat.MessageReaction
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Auto-migrations need exportSchema true, because Room compares the exported schema JSON of both
 * versions. The step from 2 to 3 uses the V2 spec to drop the time column.
 */
@Database(
    entities = [ChatMessage::class, ChatConversation::class, MessageReaction::class],
    version = 3,
    exportSchema = true,
    autoMigrations = [
        AutoMigration(
            from = 1,
            to = 2
        ),
        AutoMigration(
            from = 2,
            to = 3,
            spec = ChatDbAutoMigrationSpecV2::class
        )
    ],
)
@TypeConverters(ChatConverters::class)
abstract class ChatDbHelper : RoomDatabase() {

    abstract fun getChatMessageDao(): ChatMessageDao

    abstract fun getChatConversationDao(): ChatConversationDao

    abstract fun getMessageReactionDao(): MessageReactionDao

    companion object {
        private var instance: ChatDbHelper? = null

        /**
         * Synchronized on the companion, so concurrent first calls still build only one database.
         */
        @Synchronized
        fun getInstance(context: Context): ChatDbHelper? {
            if (instance == null) {
                val dbBuilder = Room.databaseBuilder(context, ChatDbHelper::class.java, "Chat.db")
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                // Uses the same passphrase source as the call log database, converted to bytes for
                // the SQLCipher key.
                val factory = SupportOpenHelperFactory(
                    EncryptedDatabaseHelper.getPassPhrase(context)
                        .toByteArray()
                )

                instance = dbBuilder
                    .openHelperFactory(factory)
                    .build()
            }

            return instance
        }
    }
}
