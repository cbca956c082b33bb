/*
 * Auto-migration spec that tells Room the CHAT_MESSAGES column time was deleted on purpose.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper

import androidx.room.DeleteColumn
import androidx.room.migration.AutoMigrationSpec

@DeleteColumn(tableName = "CHAT_MESSAGES", columnName = "time")
class ChatDbAutoMigrationSpecV2 : AutoMigrationSpec
