/*
 * Auto-migration spec that tells Room the CHAT_MESSAGES column bodies was renamed to messageBody,
 * so its data carries over.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper

import androidx.room.RenameColumn
import androidx.room.migration.AutoMigrationSpec

@RenameColumn(tableName = "CHAT_MESSAGES", fromColumnName = "bodies", toColumnName = "messageBody")
class ChatDbAutoMigrationSpecV1 : AutoMigrationSpec
