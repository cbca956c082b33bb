package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import migration.Migration;

import sqlite.SqliteDatabase;

final class Migration5To6 extends Migration {
    public Migration5To6() {
        super(5, 6);
    }

    @Override
    public void migrate(final SqliteDatabase database) {
        // Existing tasks get NULL resolveReason.
        database.execSQL("ALTER TABLE `TaskEntity` ADD COLUMN `resolveReason` TEXT DEFAULT NULL");
    }
}
