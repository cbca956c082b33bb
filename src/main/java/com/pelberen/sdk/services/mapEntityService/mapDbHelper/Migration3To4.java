/*
 * Moves the schema from version 3 to 4 by rebuilding the TaskEntity table under a temporary name,
 * because SQLite's ALTER TABLE cannot change the type of an existing column.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration3To4 extends Migration {
    public Migration3To4() {
        // Room runs this step when the stored version is 3 and a later version is wanted.
        super(3, 4);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // Rebuilds TaskEntity with an INTEGER communicationType and a new log column, copying existing rows
        database.execSQL("CREATE TABLE IF NOT EXISTS `_new_TaskEntity` (`geoloc` TEXT, `resolvedTimestamp` INTEGER NOT NULL, `startTimestamp` INTEGER, `assignees` TEXT, `media` TEXT, `organizationId` TEXT, `displayName` TEXT, `updateUser` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, `createdByUser` TEXT, `status` TEXT, `serialId` INTEGER, `splashText` TEXT, `splashType` TEXT, `departmentId` TEXT, `reporterInfo` TEXT, `additionalInfo` TEXT, `metadata` TEXT, `location` TEXT, `communicationType` INTEGER, `dispatchers` TEXT, `log` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `id` TEXT NOT NULL, `type` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, PRIMARY KEY(`id`))");
        // The copy names every old column but not log, so each copied row gets NULL there. Old
        // communicationType values move into a column with INTEGER affinity, where SQLite stores
        // text that reads as an integer as a number and keeps any other text as text.
        database.execSQL("INSERT INTO `_new_TaskEntity` (`geoloc`,`resolvedTimestamp`,`startTimestamp`,`assignees`,`media`,`organizationId`,`displayName`,`updateUser`,`creationTimestamp`,`updateTimestamp`,`createdByUser`,`status`,`serialId`,`splashText`,`splashType`,`departmentId`,`reporterInfo`,`additionalInfo`,`metadata`,`location`,`communicationType`,`dispatchers`,`severity`,`color`,`id`,`type`,`description`,`createdBy`,`creatorId`,`updateBy`) SELECT `geoloc`,`resolvedTimestamp`,`startTimestamp`,`assignees`,`media`,`organizationId`,`displayName`,`updateUser`,`creationTimestamp`,`updateTimestamp`,`createdByUser`,`status`,`serialId`,`splashText`,`splashType`,`departmentId`,`reporterInfo`,`additionalInfo`,`metadata`,`location`,`communicationType`,`dispatchers`,`severity`,`color`,`id`,`type`,`description`,`createdBy`,`creatorId`,`updateBy` FROM `TaskEntity`");
        // The old table has to be dropped before the rename, because the new table cannot take the
        // name TaskEntity while that name is still in use.
        database.execSQL("DROP TABLE `TaskEntity`");
        database.execSQL("ALTER TABLE `_new_TaskEntity` RENAME TO `TaskEntity`");
    }
}
