/*
 * Upgrades the schema from version 1 to 2 by adding an arcore column to session_info.
 */
package org.weltalin.android_sdk.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class SensorDatabase_AutoMigration_1_2_Impl : Migration(1,2) {
    override fun migrate(connection: SQLiteConnection) {
        // The DEFAULT clause gives existing rows a value, which SQLite requires when adding a NOT
        // NULL column.
        val query = "ALTER TABLE `session_info` ADD COLUMN `arcore` INTEGER NOT NULL DEFAULT false"
        connection.execSQL(query)
    }
}
