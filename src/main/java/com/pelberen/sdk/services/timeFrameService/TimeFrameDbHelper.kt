/*
 * Room database that holds only TimeFrame rows and uses TimeFrameConverter for non-primitive
 * columns. The companion caches one instance that getDatabase creates on its first call.
 */
package com.pelberen.sdk.services.timeFrameService

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.pelberen.sdk.models.TimeFrame

@Database(entities = [TimeFrame::class], version = 1, exportSchema = false)
@TypeConverters(TimeFrameConverter::class)
abstract class TimeFrameDbHelper: RoomDatabase() {

    abstract fun timeFrameDao(): TimeFrameDao

    companion object {
        private var instance: TimeFrameDbHelper? = null

        /**
         * Calls after the first one return the cached database, whatever context they pass.
         */
        fun getDatabase(context: Context): TimeFrameDbHelper? {
            if (instance == null) {
                instance = Room
                    .databaseBuilder(
                        context,
                        TimeFrameDbHelper::class.java,
                        "TimeFrame.db"
                    )
                    .allowMainThreadQueries()
                    .build()
            }

            return instance
        }
    }
}
