package com.pelberen.sdk.services.chatService.chatDbHelper;

@SuppressWarnings("all")
final class ChatMigration26To27 extends h6.b_2 {
  public ChatMigration26To27() {
    super(26, 27);
  }

  @Override
  public void migrate(m6.c_2 db) {
    // Existing rows get NULL here, not 0, until something writes a value.
    cache.key.I("ALTER TABLE `ChatMessage` ADD COLUMN `transcriptionFailedDueToVoice` INTEGER DEFAULT NULL");
  }
}
