/*
 * Adds a nullable bodies text column to ChatMessage on the step from version 25 to 26, and
 * existing rows read NULL there.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("all")
final class ChatMigration25To26 extends Migration {
  public ChatMigration25To26() {
    super(25, 26);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `ChatMessage` ADD COLUMN `bodies` TEXT DEFAULT NULL");
  }
}
