/*
 * Adds a nullable integer column transcriptionFailedDueToVoice to ChatMessage on the step from
 * version 26 to 27, and every existing row holds NULL there.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("all")
final class ChatMigration26To27 extends Migration {
  public ChatMigration26To27() {
    super(26, 27);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `ChatMessage` ADD COLUMN `transcriptionFailedDueToVoice` INTEGER DEFAULT NULL");
  }
}
