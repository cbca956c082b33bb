/*
 * Adds isTeamLeader to Contact on the step from version 10 to 11; NOT NULL needs the DEFAULT 0,
 * which every existing row takes.
 */
package com.pelberen.sdk.services.contactsService;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("all")
final class ContactMigration10To11 extends Migration {
  public ContactMigration10To11() {
    super(10, 11);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `Contact` ADD COLUMN `isTeamLeader` INTEGER NOT NULL DEFAULT 0");
  }
}
