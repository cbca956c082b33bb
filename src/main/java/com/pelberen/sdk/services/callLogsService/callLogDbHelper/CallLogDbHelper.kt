/*
 * Provides the SQLCipher-encrypted Room database file CallLogs.db, which holds call log rows and
 * pinned contact ids, and hands out one lazily built instance. Callers get the DAOs through
 * getInstance. The only migration that keeps data is the hand-written step from version 12 to 13.
 * That step rebuilds the old CallLogs table into the new CallLog table, and it rebuilds
 * PinnedCallLogs through a temporary copy. An upgrade from any other stored version is handled by
 * fallbackToDestructiveMigration, which drops and recreates the tables.
 */
package com.pelberen.sdk.services.callLogsService.callLogDbHelper

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.data.calllog.CallLogRepository
import app.data.calllog.ContactSource
import com.pelberen.sdk.models.CallLog
import com.pelberen.sdk.models.PinnedCallLogs
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * The version must equal the end version of migration12to13 for that step to run. With
 * exportSchema false, no schema JSON is written.
 */
@Database(entities = [CallLog::class, PinnedCallLogs::class], version = 13, exportSchema = false)
abstract class CallLogDbHelper : RoomDatabase() {
    abstract fun getCallLogDao(): CallLogRepository

    abstract fun getPinnedCallLogDao(): ContactSource

    companion object {

        /**
         * Cached database shared by every caller of getInstance. It is set on the first call and
         * never cleared.
         */
        private var instance: CallLogDbHelper? = null
        /**
         * Moves version 12 data into the version 13 layout. Without this registered step, the
         * destructive fallback would erase existing call logs.
         */
        val migration12to13: Migration = object : Migration(12, 13) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `CallLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callLogId` TEXT, `duration` INTEGER  NOT NULL, `address` TEXT, `date` TEXT, `contactDisplayName` TEXT, `typeOfChatMessage` INTEGER, `chatMessage` TEXT, `affiliation` TEXT, `callLogState` INTEGER, `lastActiveSpeakerId` TEXT, `lastActiveSpeakerDisplayName` TEXT, `callLogAction` INTEGER, `hasAttachment` INTEGER NOT NULL)")
                    // LIMIT 0 returns no rows, but the cursor still reports the table's column
                    // names. This lets the code check which optional columns exist without reading
                    // any data.
                    val cursor = database.query("SELECT * FROM `CallLogs` LIMIT 0")
                    val callLogIdExists = cursor.getColumnIndex("callLogID")  != -1
                    val typeOfChatMessageExists = cursor.getColumnIndex("typeOfChatMessage") != -1
                    val affiliationExists = cursor.getColumnIndex("affiliation") != -1
                    cursor.close()
                    // Each missing column is added as nullable, so the INSERT ... SELECT below can
                    // name it on every older layout.
                    if(!callLogIdExists) {
                        database.execSQL("ALTER TABLE `CallLogs` ADD COLUMN `callLogId` TEXT")
                    }
                    if(!typeOfChatMessageExists) {
                        database.execSQL("ALTER TABLE `CallLogs` ADD COLUMN `typeOfChatMessage` INTEGER")
                    }

                    if(!affiliationExists) {
                        database.execSQL("ALTER TABLE `CallLogs` ADD COLUMN `affiliation` TEXT")
                    }
                    // The new table declares hasAttachment and duration NOT NULL, so nulls are
                    // turned into 0 first. A single null would otherwise make the copy fail.
                    database.execSQL("UPDATE CallLogs SET ChatAttachedFile = 0 WHERE ChatAttachedFile IS NULL")
                    database.execSQL("UPDATE CallLogs SET Duration = 0 WHERE Duration IS NULL")
                    // Values map by position, so State becomes callLogState, LastActiveContact
                    // becomes lastActiveSpeakerId and ActionType becomes callLogAction. The id
                    // column is left out, so AUTOINCREMENT assigns new ids.
                    database.execSQL("INSERT INTO `CallLog` (`callLogId`, `duration`, `address`, `date`, `contactDisplayName`, `typeOfChatMessage`, `chatMessage`, `affiliation`, `callLogState`, `lastActiveSpeakerId`, `lastActiveSpeakerDisplayName`, `callLogAction`, `hasAttachment`) SELECT `callLogID`, `Duration`, `Address`, `Date`, `ContactDisplayName`, `typeOfChatMessage`, `ChatMessage`, `affiliation`, `State`, `LastActiveContact`, `LastActiveContactDisplayName`, `ActionType`, `ChatAttachedFile`" +
                            "FROM `CallLogs`")
                    database.execSQL("DROP TABLE `CallLogs`")

                    // Copy PinnedCallLogs into a temporary table
                    database.execSQL("CREATE TABLE IF NOT EXISTS `TempPinnedCallLogs` (`pinnedCallLogContactId` TEXT PRIMARY KEY NOT NULL)")
                    // The rebuilt key column is NOT NULL, so null contact ids are replaced before
                    // the copy.
                    database.execSQL("UPDATE PinnedCallLogs SET pinnedCallLogContactId = '' WHERE pinnedCallLogContactId IS NULL")
                    database.execSQL("INSERT INTO TempPinnedCallLogs (pinnedCallLogContactId) SELECT pinnedCallLogContactId FROM PinnedCallLogs")
                    database.execSQL("DROP TABLE `PinnedCallLogs`")

                    // Recreate PinnedCallLogs table
                    database.execSQL("CREATE TABLE IF NOT EXISTS `PinnedCallLogs` (`pinnedCallLogContactId` TEXT PRIMARY KEY NOT NULL)")
                    // Copying through the temporary table recreates PinnedCallLogs with the exact
                    // column definition Room expects for version 13.
                    database.execSQL("INSERT INTO PinnedCallLogs (pinnedCallLogContactId) SELECT pinnedCallLogContactId FROM TempPinnedCallLogs")
                    database.execSQL("DROP TABLE `TempPinnedCallLogs`")
                }
            }

        /**
         * The passphrase is read and the database built only while instance is still null. Later
         * calls return the cached object.
         */
        fun getInstance(context: Context): CallLogDbHelper? {
            if (instance == null) {
                val dbBuilder = Room.databaseBuilder(context, CallLogDbHelper::class.java,"CallLogs.db")
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                // The stored passphrase, as bytes, becomes the SQLCipher key for opening the file.
                val factory = SupportOpenHelperFactory(EncryptedDatabaseHelper.getPassPhrase(context).toByteArray())
                instance = dbBuilder
                    .openHelperFactory(factory)
                    .addMigrations(migration12to13)
                    .build()
            }

            return instance
        }
    }
}
