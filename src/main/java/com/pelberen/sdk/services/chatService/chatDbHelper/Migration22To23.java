/*
 * Upgrades the schema from 22 to 23 by giving ChatMessage the columns progress (REAL) and
 * expiration (INTEGER). It adds both with ALTER TABLE, then rebuilds the table: it creates
 * _new_ChatMessage with the full column list, copies every row over with all columns except those
 * two, drops the old table and renames the new one into its place. Because the copy leaves out
 * progress and expiration, both are NULL in every migrated row. As the last step,
 * ChatDbAutoMigrationSpecV2's onPostMigrate runs on the rebuilt table.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/** Migration from version 22 → 23 */
final class Migration22To23 extends Migration {

    /**
     * This spec is used only for its onPostMigrate hook after the table swap.
     */
    private final AutoMigrationSpec autoMigrationSpec = new ChatDbAutoMigrationSpecV2();

    public Migration22To23() {
        // The pair 22 and 23 tells Room to run this migration when it opens a database stored at
        // version 22 for a version 23 schema.
        super(22, 23);
    }

    /**
     * Each step runs against the database that Room passes in; an SQL error from any step
     * propagates out of migrate.
     */
    @Override
    public void migrate(SupportSQLiteDatabase database) {

        // Add the new columns to the existing table
        database.execSQL("ALTER TABLE `ChatMessage` ADD COLUMN `progress` REAL DEFAULT NULL");
        // SQLite rejects ADD COLUMN for a name that already exists, so running this on a table
        // that already has progress or expiration throws.
        database.execSQL("ALTER TABLE `ChatMessage` ADD COLUMN `expiration` INTEGER DEFAULT NULL");

        // ⬇ 1) Create the temp table with the new column set, including progress and expiration
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS `_new_ChatMessage` (`Id` INTEGER "
                        + "PRIMARY KEY AUTOINCREMENT, "
                        + "`externalId` TEXT, "
                        + "`ChatConversationId` TEXT, "
                        + "`fromId` TEXT, "
                        + "`fromDisplayName` TEXT, "
                        + "`OutGoing` INTEGER NOT NULL, "
                        + "`Message` TEXT, "
                        + "`Date` TEXT, "
                        + "`State` INTEGER, "
                        + "`UnreadMessage` INTEGER NOT NULL, "
                        + "`location` TEXT, "
                        + "`receiveCounter` INTEGER NOT NULL, "
                        + "`displayCounter` INTEGER NOT NULL, "
                        + "`isSplash` INTEGER NOT NULL, "
                        + "`splashMessageState` INTEGER, "
                        + "`threadId` TEXT, "
                        + "`isForward` INTEGER NOT NULL, "
                        + "`affiliation` TEXT, "
                        + "`path` TEXT, "
                        + "`chatAttachmentType` TEXT, "
                        + "`downloadUrl` TEXT, "
                        + "`playbackUrl` TEXT, "
                        + "`fileName` TEXT, "
                        + "`hideAttachment` INTEGER, "
                        + "`videoThumbnailUrl` TEXT, "
                        + "`videoThumbnailPath` TEXT, "
                        + "`chatAttachmentState` INTEGER, "
                        + "`attachmentSize` INTEGER, "
                        + "`duration` INTEGER, "
                        + "`mediaWidth` INTEGER, "
                        + "`mediaHeight` INTEGER, "
                        + "`progress` REAL, "
                        + "`expiration` INTEGER"
                        // ‹- новое поле v23
                        + ")");

        // ⬇ 2) Copy everything except progress and expiration
        database.execSQL(
                "INSERT INTO `_new_ChatMessage` (`Id`,`externalId`,`ChatConversationId`,"
                    + "`fromId`,`fromDisplayName`,`OutGoing`,`Message`,`Date`,`State`,"
                    + "`UnreadMessage`,`location`,`receiveCounter`,`displayCounter`,`isSplash`,"
                    + "`splashMessageState`,`threadId`,`isForward`,`affiliation`,`path`,`chatAttachmentType`,"
                    + "`downloadUrl`,`playbackUrl`,`fileName`,`hideAttachment`,`videoThumbnailUrl`,`videoThumbnailPath`,"
                    + "`chatAttachmentState`,`attachmentSize`,`duration`,`mediaWidth`,`mediaHeight`) "
                    + "SELECT `Id`,`externalId`,`ChatConversationId`,"
                    + "`fromId`,`fromDisplayName`,`OutGoing`,`Message`,`Date`,`State`,"
                    + "`UnreadMessage`,`location`,`receiveCounter`,`displayCounter`,`isSplash`,"
                    + "`splashMessageState`,`threadId`,`isForward`,`affiliation`,`path`,`chatAttachmentType`,"
                    + "`downloadUrl`,`playbackUrl`,`fileName`,`hideAttachment`,`videoThumbnailUrl`,`videoThumbnailPath`,"
                    + "`chatAttachmentState`,`attachmentSize`,`duration`,`mediaWidth`,`mediaHeight` "
                    + "FROM `ChatMessage`");

        // ⬇ 3) Drop old table and rename
        database.execSQL("DROP TABLE `ChatMessage`");
        // The rename has to follow the DROP because the name ChatMessage is taken until the old
        // table is gone.
        database.execSQL("ALTER TABLE `_new_ChatMessage` RENAME TO `ChatMessage`");

        // Runs after the rename so the hook sees the final table under the name ChatMessage.
        autoMigrationSpec.onPostMigrate(database);
    }
}
