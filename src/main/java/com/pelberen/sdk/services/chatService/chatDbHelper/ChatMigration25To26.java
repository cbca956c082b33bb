package com.pelberen.sdk.services.chatService.chatDbHelper;

@SuppressWarnings("all")
final class ChatMigration25To26 extends h6.b_2 {
  public ChatMigration25To26() {
    super(25, 26);
  }

  @Override
  public void migrate(m6.c_2 db) {
    // Nullable with no default, so existing messages get NULL bodies.
    cache.key.I("ALTER TABLE `ChatMessage` ADD COLUMN `bodies` TEXT DEFAULT NULL");
  }
}
