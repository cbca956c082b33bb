/*
 * Abstract RoomDatabase that exposes six DAO accessors, each left for a concrete database subclass
 * to implement.
 */
package org.weltalin.android_sdk.db

import androidx.room.RoomDatabase

abstract class SensorDatabase: RoomDatabase() {
    abstract fun logsDao(): LogsDao
    abstract fun batchesDao(): BatchesDao
    abstract fun keyInfoDao(): KeyInfoDao
    abstract fun sessionInfoDao(): SessionInfoDao
    abstract fun sessionLocationDao(): SessionLocationDao
    abstract fun videoUploadDao(): VideoUploadDao
}
