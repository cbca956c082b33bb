/*
 * Builds and hands out one SQLCipher-encrypted Room database for contacts, stored in Contacts.db,
 * and defines the schema upgrades it can run. getDatabase creates the instance once under a lock.
 * It opens the database through SupportOpenHelperFactory with a passphrase from
 * EncryptedDatabaseHelper and registers two migrations, and later calls return the same object.
 * Both migrations rebuild the contact table: they create a new table, copy rows across with
 * renamed or derived columns, and drop the old one.
 */
package com.pelberen.sdk.services.contactsService

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper
import app.contacts.ContactRepository
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

abstract class ContactDbHelper : RoomDatabase() {
    companion object {
        /**
         * Holds the single built database. It is null until the first getDatabase call and is read
         * and written only inside that method.
         */
        private var INSTANCE: ContactDbHelper? = null

        // Define the migration from version 9 to 10
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            // Moves rows from the old Contacts table into the new Contact table and renames
            // columns on the way: mute to mutePtt, isFavorites to favorite, columnPttLocking to
            // enabledPttLocking, columnPttTime to pttTime, columnPriority to priority, columnInfo
            // to info and columnLocation to location.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `Contact` (`id` TEXT PRIMARY KEY NOT NULL, `displayName` TEXT, `audioSupport` INTEGER  NOT NULL, `videoSupport` INTEGER  NOT NULL, `mapSupport` INTEGER  NOT NULL, `messageSupport` INTEGER  NOT NULL, `mutePtt` INTEGER  NOT NULL, `muteChat` INTEGER  NOT NULL, `favorite` INTEGER  NOT NULL, `enabledPttLocking` INTEGER  NOT NULL, `isPinned` INTEGER  NOT NULL, `type` INTEGER, `pttTime` INTEGER  NOT NULL, `priority` INTEGER  NOT NULL, `role` TEXT, `department` TEXT, `shortCode` TEXT, `info` TEXT, `phone` TEXT, `email` TEXT, `color` TEXT, `pushToAction` TEXT, `permission` TEXT, `groupOnlyBroadcast` INTEGER  NOT NULL, `isGroupAdmin` INTEGER  NOT NULL, `location` TEXT)")

                // The target flag columns are NOT NULL, so NULLs in the old table are turned into
                // 0 first. Otherwise the copy below would fail with a constraint error on the
                // first row holding a NULL.
                db.execSQL("UPDATE Contacts SET audioSupport = 0 WHERE audioSupport IS NULL")
                db.execSQL("UPDATE Contacts SET videoSupport = 0 WHERE videoSupport IS NULL")
                db.execSQL("UPDATE Contacts SET mapSupport = 0 WHERE mapSupport IS NULL")
                db.execSQL("UPDATE Contacts SET messageSupport = 0 WHERE messageSupport IS NULL")
                db.execSQL("UPDATE Contacts SET mute = 0 WHERE mute IS NULL")
                db.execSQL("UPDATE Contacts SET muteChat = 0 WHERE muteChat IS NULL")
                db.execSQL("UPDATE Contacts SET isFavorites = 0 WHERE isFavorites IS NULL")
                db.execSQL("UPDATE Contacts SET columnPttLocking = 0 WHERE columnPttLocking IS NULL")
                db.execSQL("UPDATE Contacts SET isPinned = 0 WHERE isPinned IS NULL")
                db.execSQL("UPDATE Contacts SET columnPttTime = 0 WHERE columnPttTime IS NULL")
                db.execSQL("UPDATE Contacts SET columnPriority = 0 WHERE columnPriority IS NULL")
                // groupOnlyBroadcast and isGroupAdmin have no source column, so every copied row
                // starts with 0 in both.
                db.execSQL("INSERT INTO `Contact` (`id`, `displayName`, `audioSupport`, `videoSupport`, `mapSupport`, `messageSupport`, `mutePtt`, `muteChat`, `favorite`, `enabledPttLocking`, `isPinned`, `type`, `pttTime`, `priority`, `role`, `department`, `shortCode`, `info`, `phone`, `email`, `color`, `pushToAction`, `permission`, `groupOnlyBroadcast`, `isGroupAdmin`, `location`) SELECT `id`, `displayName`, `audioSupport`, `videoSupport`, `mapSupport`, `messageSupport`, `mute`, `muteChat`, `isFavorites`, `columnPttLocking`, `isPinned`, `type`, `columnPttTime`, `columnPriority`, `role`, `department`, `shortCode`, `columnInfo`, `phone`, `email`, `color`, `pushToAction`, `permission`, 0, 0, `columnLocation`FROM `Contacts`")
                // Runs only after the copy, so the old rows are read before their table goes.
                db.execSQL("DROP TABLE `Contacts`")
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            // Rebuilds Contact to change its column set: audioSupport, videoSupport and
            // messageSupport fold into one communicationType, and userTypeId is added as NULL.
            // CASE takes the first matching branch: all three at 1 gives 7, audio 1 with video 0
            // gives 2 even when message is 1, audio 0 with message 1 gives 1, and anything else
            // gives 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. Δημιουργία νέου πίνακα με τη σωστή σειρά πεδίων
                db.execSQL("""
            CREATE TABLE new_contacts (
                id TEXT PRIMARY KEY NOT NULL,
                displayName TEXT,
                mapSupport INTEGER NOT NULL DEFAULT undefined,
                type INTEGER DEFAULT undefined,
                mutePtt INTEGER NOT NULL DEFAULT undefined,
                muteChat INTEGER NOT NULL DEFAULT undefined,
                favorite INTEGER NOT NULL DEFAULT undefined,
                role TEXT,
                department TEXT,
                shortCode TEXT,
                info TEXT,
                phone TEXT,
                email TEXT,
                enabledPttLocking INTEGER NOT NULL DEFAULT undefined,
                color TEXT,
                isPinned INTEGER NOT NULL DEFAULT undefined,
                pushToAction TEXT,
                permission TEXT,
                pttTime INTEGER NOT NULL DEFAULT undefined,
                priority INTEGER NOT NULL DEFAULT undefined,
                location TEXT,
                groupOnlyBroadcast INTEGER NOT NULL DEFAULT undefined,
                isGroupAdmin INTEGER NOT NULL DEFAULT undefined,
                isTeamLeader INTEGER NOT NULL DEFAULT 0,
                communicationType INTEGER NOT NULL DEFAULT undefined,
                userTypeId TEXT
            )
        """.trimIndent())

                // 2. Μεταφορά δεδομένων
                db.execSQL("""
            INSERT INTO new_contacts (
                id, displayName, mapSupport, type, mutePtt, muteChat, favorite, role, department, shortCode, 
                info, phone, email, enabledPttLocking, color, isPinned, pushToAction, permission, pttTime, 
                priority, location, groupOnlyBroadcast, isGroupAdmin, isTeamLeader, communicationType, userTypeId
            )
            SELECT 
                id, displayName, mapSupport, type, mutePtt, muteChat, favorite, role, department, shortCode, 
                info, phone, email, enabledPttLocking, color, isPinned, pushToAction, permission, pttTime, 
                priority, location, groupOnlyBroadcast, isGroupAdmin, isTeamLeader, 
                CASE 
                    WHEN audioSupport = 1 AND videoSupport = 1 AND messageSupport = 1 THEN 7
                    WHEN audioSupport = 1 THEN 2
                    WHEN messageSupport = 1 THEN 1
                    ELSE 0
                END,
                NULL
            FROM Contact
        """.trimIndent())

                // 3. Διαγραφή παλιού πίνακα και μετονομασία νέου
                db.execSQL("DROP TABLE Contact")
                // The rename needs the Contact name free, so it runs after the DROP, leaving the
                // rebuilt table under the name Room expects.
                db.execSQL("ALTER TABLE new_contacts RENAME TO Contact")
            }
        }

        // Function to get the database instance with the added migrations
        fun getDatabase(context: Context): ContactDbHelper? {
            // Create the ContactDbHelper instance if not already created
            synchronized(this) {
            // Locked on the companion object, so two threads calling at once cannot both see null
            // and build two databases.
            if (INSTANCE == null) {
                // fallbackToDestructiveMigration makes Room drop and recreate the tables when an
                // upgrade has no registered migration path, losing stored contacts instead of
                // failing. allowMainThreadQueries lets DAO calls run on the main thread.
                INSTANCE =
                    Room.databaseBuilder(
                        context,
                        ContactDbHelper::class.java,
                        "Contacts.db"
                    )
                        .allowMainThreadQueries()
                        .fallbackToDestructiveMigration()
                        .let { builder ->
                            // Database encryption
                            val passphrase: ByteArray =
                                EncryptedDatabaseHelper.getPassPhrase(context)
                                    .toByteArray(Charsets.UTF_8)
                            // SQLCipher uses the UTF-8 bytes of the passphrase as the key for
                            // Contacts.db, so a different passphrase on a later run cannot read
                            // the existing file.
                            val factory = SupportOpenHelperFactory(passphrase)
                            builder.openHelperFactory(factory)
                                .addMigrations(MIGRATION_9_10, MIGRATION_12_13)
                                .build()
                        }
            }
            }
            // Return the (ONLY ONE) room instance
            return INSTANCE
        }
    }

    /**
     * Room supplies the implementation, and the returned ContactRepository runs its queries
     * against this encrypted database.
     */
    abstract fun getContactDao(): ContactRepository
}
