/*
 * Opens one shared Room database for collected events and exposes its single DAO. The first
 * getDatabase call builds it, and every later call returns that object, keeping the first context
 * passed.
 */
package com.pelberen.sdk.services.eventCollecting.eventCollectorDb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelberen.sdk.models.eventCollecting.EventCollectorData
import eventcollector.EventCollectorDao

/**
 * Helper class for Room DB and convenient access to DAOs.
 * Each DAO corresponds to one entity table.
 */
@Database(entities = [EventCollectorData::class],
    version = 3,
    exportSchema = false)
abstract class EventCollectorDbHelper: RoomDatabase() {

    abstract fun getEventDao(): EventCollectorDao

    companion object{

        private var instance: EventCollectorDbHelper? = null

        fun getDatabase(context: Context): EventCollectorDbHelper? {
            if (instance == null) {
                // With no migrations added, moving to a new schema version drops and recreates the
                // table, losing stored events.
                instance = Room.databaseBuilder(
                    context,
                    EventCollectorDbHelper::class.java, "EventCollecting.db")
                        .fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .build()
            }
            return instance
        }
    }
}
