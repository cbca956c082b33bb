/*
 * Writes LocationSentEntry rows for the LocationSentStore interface. saveSentEntry opens a
 * writable connection inside a transaction and passes it to an extension helper in the companion,
 * which calls this instance's LocationSentInsertAdapter.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import intersections.LocationSentStore
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

internal class LocationSentDao(private val database: RoomDatabase) : LocationSentStore {
    private val insertAdapter = LocationSentInsertAdapter()
    override suspend fun saveSentEntry(locationSendEntry: LocationSentEntry) {
        return performSuspending(database, false, true) { _connection ->
            insertLocationSent(_connection, locationSendEntry = locationSendEntry)
        }
    }
    @Suppress("unused", "ClassName")
    internal companion object LocationSentDaoCompanion {
        public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()

        /**
         * Declared as an extension on LocationSentDao so the companion can reach the
         * instance-owned insertAdapter.
         */
        private fun LocationSentDao.insertLocationSent(_connection: SQLiteConnection, locationSendEntry: LocationSentEntry) {
            insertAdapter.insert(_connection, locationSendEntry)
        }
    }
}
