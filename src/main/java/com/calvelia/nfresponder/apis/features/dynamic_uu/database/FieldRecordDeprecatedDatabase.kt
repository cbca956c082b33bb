package com.calvelia.nfresponder.apis.features.dynamic_uu.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.lansavex.FieldRecordRepository as FieldRecordDao

abstract class FieldRecordDeprecatedDatabase : RoomDatabase() {
    abstract val fieldRecordDao: FieldRecordDao

    companion object {
        /**
         * Each call builds a new instance on the "field_records_deprecated" file.
         */
        private fun buildDatabase(context: Context): FieldRecordDeprecatedDatabase {
            return Room
                .databaseBuilder(context, FieldRecordDeprecatedDatabase::class.java, "field_records_deprecated")
                .allowMainThreadQueries()
                .build()
        }

        // Builds a new database and clears its stored records.
        fun getInstance(context: Context): FieldRecordDeprecatedDatabase {
            // The lock covers only building, so concurrent callers can each get their own
            // instance.
            val instance = synchronized(this) {
                buildDatabase(context)
            }

            // Clearing runs on the caller's thread before the instance is returned.
            instance.fieldRecordDao.clear()

            return instance
        }
    }
}
