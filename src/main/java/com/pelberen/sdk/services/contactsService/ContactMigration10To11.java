package com.pelberen.sdk.services.contactsService;

@SuppressWarnings("all")
final class ContactMigration10To11 extends h6.b_2 {
  public ContactMigration10To11() {
    super(10, 11);
  }

  @Override
  public void migrate(m6.c_2 db) {
    // SQLite needs a non-null default to add a NOT NULL column. Existing contacts get 0, which
    // matches the "0" default checked during schema validation.
    cache.key.I("ALTER TABLE `Contact` ADD COLUMN `isTeamLeader` INTEGER NOT NULL DEFAULT 0");
  }
}
