/*
 * Declares the Room database that holds the FieldRecord table at schema version 10 and exposes its
 * field-record DAO. getInstance builds a database file named field_records and clears its records
 * on every call.
 */
package com.calvelia.nfresponder.apis.features.dynamic.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import app.dynamic.template.FieldRecordSource

@Database(
    entities = [FieldRecord::class],
    version = 10
)
abstract class FieldRecordDatabase : RoomDatabase() {

    abstract val fieldRecordDao: FieldRecordSource

    companion object {

        /**
         * allowMainThreadQueries lets the clear in getInstance, and any other DAO call, run on the
         * UI thread.
         */
        private fun createDatabase(context: Context) =
            Room.databaseBuilder(
                context,
                FieldRecordDatabase::class.java,
                "field_records"
            )
                .allowMainThreadQueries()
                .build()

        // Opens the database and empties its field records before handing it out.
        fun getInstance(
            context: Context,
        ): FieldRecordDatabase {
            // Only the build is locked and the result is not stored, so each call returns a new
            // instance.
            val database = synchronized(this) {
                createDatabase(context)
            }
            database.fieldRecordDao.clear()
            return database
        }

    }

}
