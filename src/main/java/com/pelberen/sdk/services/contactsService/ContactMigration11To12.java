package com.pelberen.sdk.services.contactsService;

@SuppressWarnings("all")
final class ContactMigration11To12 extends h6.b_2 {
  public ContactMigration11To12() {
    super(11, 12);
  }

  @Override
  public void migrate(m6.c_2 db) {
    // Nullable, so existing contacts get NULL userTypeId.
    cache.key.I("ALTER TABLE `Contact` ADD COLUMN `userTypeId` TEXT DEFAULT NULL");
  }
}
