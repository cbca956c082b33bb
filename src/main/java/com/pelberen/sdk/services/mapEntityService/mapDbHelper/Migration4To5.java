/*
 * Moves the schema from version 4 to 5 by adding a nullable locationText column to
 * GeofenceExtendedData and to TaskEntity, which is left NULL in existing rows.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration4To5 extends Migration {
    public Migration4To5() {
        super(4, 5);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `GeofenceExtendedData` ADD COLUMN `locationText` TEXT DEFAULT NULL");
        database.execSQL("ALTER TABLE `TaskEntity` ADD COLUMN `locationText` TEXT DEFAULT NULL");
    }
}
