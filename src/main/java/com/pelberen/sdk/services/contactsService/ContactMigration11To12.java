/*
 * Adds a nullable userTypeId text column to Contact on the step from version 11 to 12, so existing
 * contacts read NULL there.
 */
package com.pelberen.sdk.services.contactsService;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("all")
final class ContactMigration11To12 extends Migration {
  public ContactMigration11To12() {
    super(11, 12);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `Contact` ADD COLUMN `userTypeId` TEXT DEFAULT NULL");
  }
}
