/*
 * Builds the encrypted Room database that stores tasks, points of interest and geofences, and
 * hands out one DAO per table. getDatabase creates a single shared instance under a lock. It opens
 * the file through SQLCipher with a passphrase from EncryptedDatabaseHelper and registers
 * MapEntityConverters so list and object fields are stored as text. Upgrades from version 6 run
 * MIGRATION_6_7, which rebuilds the geofence table; any other version change with no matching
 * migration drops and recreates every table.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelberen.sdk.models.entities.GeofenceExtendedData
import com.pelberen.sdk.models.entities.TaskEntity
import com.pelberen.sdk.models.entities.poi.PoiExtendedData
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Helper class for Room DB and convenient access to DAOs.
 * Each DAO corresponds to one entity table.
 */
@Database(
    entities = [
        TaskEntity::class,
        PoiExtendedData::class,
        GeofenceExtendedData::class
    ],
    version = 7,
    exportSchema = true
)
/**
 * Makes the converters available to every entity and DAO of this database.
 */
@TypeConverters(MapEntityConverters::class)
abstract class MapEntityDbHelper: RoomDatabase() {

    abstract fun getTaskEntityDao(): TaskEntityDao
    abstract fun getPoiExtendedDao(): PoiExtendedDao
    abstract fun getGeofenceExtendedDao(): GeofenceExtendedDao

    companion object{

        /**
         * SQLite cannot change a column's type in place, so the table is copied into one whose
         * editable column is TEXT, then swapped in under the old name.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new definition must match the GeofenceExtendedData entity exactly, since
                // Room compares the migrated table with the schema it expects and fails the open
                // on any mismatch.
                db.execSQL("""
                    CREATE TABLE new_GeofenceExtendedData (
                        id TEXT PRIMARY KEY NOT NULL,
                        area TEXT,
                        proximity INTEGER NOT NULL,
                        active INTEGER NOT NULL,
                        dynamicGroup INTEGER NOT NULL,
                        affectedContacts TEXT,
                        alertedContacts TEXT,
                        receivers TEXT,
                        alertOnEnter INTEGER NOT NULL,
                        alertOnLeave INTEGER NOT NULL,
                        alertOnEnterStyle TEXT,
                        alertOnLeaveStyle TEXT,
                        alarm INTEGER NOT NULL,
                        editable TEXT,
                        organizationId TEXT,
                        severity INTEGER NOT NULL,
                        color TEXT,
                        locationText TEXT,
                        type TEXT,
                        displayName TEXT,
                        description TEXT,
                        createdBy TEXT,
                        creatorId TEXT,
                        updateBy TEXT,
                        creationTimestamp INTEGER NOT NULL,
                        updateTimestamp INTEGER NOT NULL
                    )
                """.trimIndent())

                // Columns are matched by position, so editable is last in both lists. 1 becomes
                // 'all', 0 becomes 'dispatchers', and any other value, including NULL, becomes
                // NULL.
                db.execSQL("""
                    INSERT INTO new_GeofenceExtendedData (
                        id,
                        area,
                        proximity,
                        active,
                        dynamicGroup,
                        affectedContacts,
                        alertedContacts,
                        receivers,
                        alertOnEnter,
                        alertOnLeave,
                        alertOnEnterStyle,
                        alertOnLeaveStyle,
                        alarm,
                        organizationId,
                        severity,
                        color,
                        locationText,
                        type,
                        displayName,
                        description,
                        createdBy,
                        creatorId,
                        updateBy,
                        creationTimestamp,
                        updateTimestamp,
                        editable
                    )
                    SELECT 
                        id,
                        area,
                        proximity,
                        active,
                        dynamicGroup,
                        affectedContacts,
                        alertedContacts,
                        receivers,
                        alertOnEnter,
                        alertOnLeave,
                        alertOnEnterStyle,
                        alertOnLeaveStyle,
                        alarm,
                        organizationId,
                        severity,
                        color,
                        locationText,
                        type,
                        displayName,
                        description,
                        createdBy,
                        creatorId,
                        updateBy,
                        creationTimestamp,
                        updateTimestamp,
                        CASE
                            WHEN editable = 1 THEN 'all'
                            WHEN editable = 0 THEN 'dispatchers'
                            ELSE NULL
                        END
                    FROM GeofenceExtendedData
                """.trimIndent())

                // Dropping only after the copy keeps the rows, and the rename then restores the
                // name the entity maps to.
                db.execSQL("DROP TABLE GeofenceExtendedData")
                db.execSQL("ALTER TABLE new_GeofenceExtendedData RENAME TO GeofenceExtendedData")
            }
        }

        /**
         * Volatile so a thread that skips the lock still sees a fully built instance written by
         * another thread.
         */
        @Volatile
        private var instance: MapEntityDbHelper? = null

        fun getDatabase(context: Context): MapEntityDbHelper? {
            // Double-checked: the second test inside the lock stops a thread that waited from
            // building a second database.
            if (instance == null) synchronized(this) {
                if (instance != null) return instance
                val databaseBuilder = Room.databaseBuilder(
                    context,
                    MapEntityDbHelper::class.java, "MapEntity.db")
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                // Retrieve the encryption passphrase
                val passphraseString = EncryptedDatabaseHelper.getPassPhrase(context)
                // SQLCipher takes the key as raw bytes. The same passphrase must come back on
                // later runs, or the existing file cannot be opened.
                val passphrase = passphraseString.toByteArray(charset = Charsets.UTF_8)

                // Use SupportOpenHelperFactory for encrypted Room database
                val supportFactory = SupportOpenHelperFactory(passphrase)

                // With the SQLCipher factory set, Room reads and writes MapEntity.db through it
                // rather than the platform's SQLite helper.
                instance = databaseBuilder.openHelperFactory(supportFactory)
                    .addMigrations(MIGRATION_6_7)
                    .build()
            }
            // Returns the same instance to every caller after the first build.
            return instance
        }
    }
}
