/*
 * Moves the schema from version 2 to 3: the PoiExtendedData and GeofenceExtendedData tables each
 * gain one nullable text column, and a TaskEntity table is created with its text id as primary
 * key.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration2To3 extends Migration {
    public Migration2To3() {
        super(2, 3);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // DEFAULT NULL leaves every existing row with no value in the new column.
        database.execSQL("ALTER TABLE `PoiExtendedData` ADD COLUMN `locationText` TEXT DEFAULT NULL");
        database.execSQL("ALTER TABLE `GeofenceExtendedData` ADD COLUMN `creatorId` TEXT DEFAULT NULL");
        // IF NOT EXISTS lets this step pass without error when a TaskEntity table is already
        // present, and that table is then kept as it is.
        database.execSQL("CREATE TABLE IF NOT EXISTS `TaskEntity` (`geoloc` TEXT, `resolvedTimestamp` INTEGER NOT NULL, `startTimestamp` INTEGER, `assignees` TEXT, `media` TEXT, `organizationId` TEXT, `displayName` TEXT, `updateUser` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, `createdByUser` TEXT, `status` TEXT, `serialId` INTEGER, `splashText` TEXT, `splashType` TEXT, `departmentId` TEXT, `reporterInfo` TEXT, `additionalInfo` TEXT, `metadata` TEXT, `location` TEXT, `communicationType` TEXT, `dispatchers` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `id` TEXT NOT NULL, `type` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, PRIMARY KEY(`id`))");
    }
}
