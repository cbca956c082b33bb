/*
 * Creates the message_reactions table on the step from version 27 to 28. The composite primary key
 * allows one row per message and sender pair, and IF NOT EXISTS leaves a table that is already
 * there untouched.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("all")
final class ChatMigration27To28 extends Migration {
  public ChatMigration27To28() {
    super(27, 28);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `message_reactions` (`message_id` TEXT NOT NULL, `sender_id` TEXT NOT NULL, `reaction_emoji` TEXT NOT NULL, `sender_display_name` TEXT, `timestamp` TEXT NOT NULL, PRIMARY KEY(`message_id`, `sender_id`))");
  }
}
