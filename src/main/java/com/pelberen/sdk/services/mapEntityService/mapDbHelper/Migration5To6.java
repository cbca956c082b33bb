/*
 * Moves the schema from version 5 to 6 by adding a nullable resolveReason text column to
 * TaskEntity, which is left NULL in existing rows.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration5To6 extends Migration {
    public Migration5To6() {
        super(5, 6);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `TaskEntity` ADD COLUMN `resolveReason` TEXT DEFAULT NULL");
    }
}
