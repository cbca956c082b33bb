/*
 * Upgrades the schema from version 2 to 3 by adding a nullable imgspath text column to
 * video_upload, which is NULL in existing rows.
 */
package org.weltalin.android_sdk.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class SensorDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        val query = "ALTER TABLE `video_upload` ADD COLUMN `imgspath` TEXT DEFAULT NULL"
        connection.execSQL(query)
    }
}
