/*
 * Upgrades the schema from 23 to 24 by adding the nullable TEXT column groupChatMarkerStatus to
 * ChatMessage; existing rows read NULL for it.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/** Migration from version 23 → 24 */
final class Migration23To24 extends Migration {
    public Migration23To24() {
        super(23, 24);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        // Add group chat marker status field
        database.execSQL("ALTER TABLE `ChatMessage` ADD COLUMN `groupChatMarkerStatus` TEXT DEFAULT NULL");
    }
}
