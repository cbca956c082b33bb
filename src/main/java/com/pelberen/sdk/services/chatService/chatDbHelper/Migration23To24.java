package com.pelberen.sdk.services.chatService.chatDbHelper;

/** Migration from version 23 → 24 */
final class Migration23To24 extends h6.b_2 {
    public Migration23To24() {
        super(23, 24);
    }

    /**
     * Existing rows get NULL in groupChatMarkerStatus. A nullable column added this way needs no
     * table rebuild.
     */
    @Override
    public void migrate(m6.c_2 database) {
        // Add group chat marker status field
        database.I("ALTER TABLE `ChatMessage` ADD COLUMN `groupChatMarkerStatus` TEXT DEFAULT NULL");
    }
}
