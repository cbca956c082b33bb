/*
 * Moves the chat database from schema version 24 to 25 by adding a transcript column to
 * ChatMessage and then rebuilding that table. The rebuild creates a fresh table, copies the rows
 * across, drops the old table and renames the new one into place. The hook made in the constructor
 * then gets the database for any follow-up work.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("all")
final class ChatMigration24To25 extends Migration {
  /**
   * Made once per migration object and run at the very end of migrate, after the rebuilt table has
   * taken the name ChatMessage.
   */
  private final AutoMigrationSpec postMigrateHook;

  public ChatMigration24To25() {
    super(24, 25);
    postMigrateHook =  new ChatDbAutoMigrationSpecV1();
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    // Rebuild ChatMessage with the new transcript column, copying all existing columns
    db.execSQL("ALTER TABLE `ChatMessage` ADD COLUMN `transcript` TEXT DEFAULT NULL");
    // Id keeps AUTOINCREMENT, so copying the old Id values preserves each row's key.
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_ChatMessage` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupChatMarkerStatus` TEXT, `externalId` TEXT, `ChatConversationId` TEXT, `fromId` TEXT, `fromDisplayName` TEXT, `OutGoing` INTEGER NOT NULL, `Message` TEXT, `Date` TEXT, `State` INTEGER, `UnreadMessage` INTEGER NOT NULL, `location` TEXT, `receiveCounter` INTEGER NOT NULL, `displayCounter` INTEGER NOT NULL, `isSplash` INTEGER NOT NULL, `splashMessageState` INTEGER, `threadId` TEXT, `isForward` INTEGER NOT NULL, `affiliation` TEXT, `path` TEXT, `chatAttachmentType` TEXT, `downloadUrl` TEXT, `playbackUrl` TEXT, `fileName` TEXT, `hideAttachment` INTEGER, `videoThumbnailUrl` TEXT, `videoThumbnailPath` TEXT, `chatAttachmentState` INTEGER, `attachmentSize` INTEGER, `duration` INTEGER, `mediaWidth` INTEGER, `mediaHeight` INTEGER, `progress` REAL, `transcript` TEXT)");
    // The copy names every column except transcript, so each carried-over row gets NULL there; a
    // message stored with Id 7 still has Id 7 afterwards.
    db.execSQL("INSERT INTO `_new_ChatMessage` (`Id`,`groupChatMarkerStatus`,`externalId`,`ChatConversationId`,`fromId`,`fromDisplayName`,`OutGoing`,`Message`,`Date`,`State`,`UnreadMessage`,`location`,`receiveCounter`,`displayCounter`,`isSplash`,`splashMessageState`,`threadId`,`isForward`,`affiliation`,`path`,`chatAttachmentType`,`downloadUrl`,`playbackUrl`,`fileName`,`hideAttachment`,`videoThumbnailUrl`,`videoThumbnailPath`,`chatAttachmentState`,`attachmentSize`,`duration`,`mediaWidth`,`mediaHeight`,`progress`) SELECT `Id`,`groupChatMarkerStatus`,`externalId`,`ChatConversationId`,`fromId`,`fromDisplayName`,`OutGoing`,`Message`,`Date`,`State`,`UnreadMessage`,`location`,`receiveCounter`,`displayCounter`,`isSplash`,`splashMessageState`,`threadId`,`isForward`,`affiliation`,`path`,`chatAttachmentType`,`downloadUrl`,`playbackUrl`,`fileName`,`hideAttachment`,`videoThumbnailUrl`,`videoThumbnailPath`,`chatAttachmentState`,`attachmentSize`,`duration`,`mediaWidth`,`mediaHeight`,`progress` FROM `ChatMessage`");
    // The old table is dropped before the rename because the name ChatMessage cannot be reused
    // while that table still exists.
    db.execSQL("DROP TABLE `ChatMessage`");
    db.execSQL("ALTER TABLE `_new_ChatMessage` RENAME TO `ChatMessage`");
    // Runs last, so the hook sees the table under its final name.
    postMigrateHook.onPostMigrate(db);
  }
}
