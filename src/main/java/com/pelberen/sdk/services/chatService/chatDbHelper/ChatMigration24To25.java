package com.pelberen.sdk.services.chatService.chatDbHelper;

/**
 * Moves ChatMessage from schema 24 to 25 by rebuilding the table, then runs the post-migrate hook
 * on the result.
 */
@SuppressWarnings("all")
final class ChatMigration24To25 extends h6.b_2 {
  private final h6.a_2 postMigrateHook;

  public ChatMigration24To25() {
    super(24, 25);
    // A new hook object is built with each migration instance.
    postMigrateHook =  new ChatDbAutoMigrationSpecV1();
  }

  @Override
  public void migrate(m6.c_2 db) {
    // Rebuild ChatMessage with the new transcript column, copying all existing columns
    cache.key.I("ALTER TABLE `ChatMessage` ADD COLUMN `transcript` TEXT DEFAULT NULL");
    cache.key.I("CREATE TABLE IF NOT EXISTS `_new_ChatMessage` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupChatMarkerStatus` TEXT, `externalId` TEXT, `ChatConversationId` TEXT, `fromId` TEXT, `fromDisplayName` TEXT, `OutGoing` INTEGER NOT NULL, `Message` TEXT, `Date` TEXT, `State` INTEGER, `UnreadMessage` INTEGER NOT NULL, `location` TEXT, `receiveCounter` INTEGER NOT NULL, `displayCounter` INTEGER NOT NULL, `isSplash` INTEGER NOT NULL, `splashMessageState` INTEGER, `threadId` TEXT, `isForward` INTEGER NOT NULL, `affiliation` TEXT, `path` TEXT, `chatAttachmentType` TEXT, `downloadUrl` TEXT, `playbackUrl` TEXT, `fileName` TEXT, `hideAttachment` INTEGER, `videoThumbnailUrl` TEXT, `videoThumbnailPath` TEXT, `chatAttachmentState` INTEGER, `attachmentSize` INTEGER, `duration` INTEGER, `mediaWidth` INTEGER, `mediaHeight` INTEGER, `progress` REAL, `transcript` TEXT)");
    // The two column lists must match and name only columns the old table has. Any old column left
    // out here is lost when the table is dropped. Id is copied explicitly so existing message ids
    // are kept.
    cache.key.I("INSERT INTO `_new_ChatMessage` (`Id`,`groupChatMarkerStatus`,`externalId`,`ChatConversationId`,`fromId`,`fromDisplayName`,`OutGoing`,`Message`,`Date`,`State`,`UnreadMessage`,`location`,`receiveCounter`,`displayCounter`,`isSplash`,`splashMessageState`,`threadId`,`isForward`,`affiliation`,`path`,`chatAttachmentType`,`downloadUrl`,`playbackUrl`,`fileName`,`hideAttachment`,`videoThumbnailUrl`,`videoThumbnailPath`,`chatAttachmentState`,`attachmentSize`,`duration`,`mediaWidth`,`mediaHeight`,`progress`) SELECT `Id`,`groupChatMarkerStatus`,`externalId`,`ChatConversationId`,`fromId`,`fromDisplayName`,`OutGoing`,`Message`,`Date`,`State`,`UnreadMessage`,`location`,`receiveCounter`,`displayCounter`,`isSplash`,`splashMessageState`,`threadId`,`isForward`,`affiliation`,`path`,`chatAttachmentType`,`downloadUrl`,`playbackUrl`,`fileName`,`hideAttachment`,`videoThumbnailUrl`,`videoThumbnailPath`,`chatAttachmentState`,`attachmentSize`,`duration`,`mediaWidth`,`mediaHeight`,`progress` FROM `ChatMessage`");
    // The old table must be gone before the rename, or the name is still taken.
    cache.key.I("DROP TABLE `ChatMessage`");
    cache.key.I("ALTER TABLE `_new_ChatMessage` RENAME TO `ChatMessage`");
    // Runs last, so the hook sees the renamed table.
    postMigrateHook.onPostMigrate(db);
  }
}
