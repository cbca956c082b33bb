package com.calvelia.nfresponder.apis.features.dynamic_uu.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.lansavex.FieldRecordRepository
abstract class FieldRecordDeprecatedDatabase : RoomDatabase() {
    abstract val fieldRecordDao: FieldRecordRepository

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

        @Volatile
        private var INSTANCE: FieldRecordDeprecatedDatabase? = null

        // Returns the shared database; its stored records are cleared once, when it is built.
        fun getInstance(context: Context): FieldRecordDeprecatedDatabase {
            // The lock ensures a single instance is built and shared by all callers.
            val instance = INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context.applicationContext).also {
                    // Clearing runs on the caller's thread before the instance is shared.
                    it.fieldRecordDao.clear()
                    INSTANCE = it
                }
            }

            return instance
        }
    }
}
