/*
 * Declares the Room database over three entity tables at schema version 2 and the four data-access
 * objects it hands out; three of those accessors are internal to the module.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.Database
import androidx.room.RoomDatabase
import intersections.EncounterFinder
import intersections.LocationDao
import intersections.LocationSentStore

@Database(entities = [LocationEntry::class, LocationSentEntry::class, AlmanacEntry::class], version = 2)
abstract class LocationsDatabase : RoomDatabase() {
    internal abstract fun locationDao(): LocationDao

    internal abstract fun locationSendingDao(): LocationSentStore

    abstract fun almanacDao(): AlmanacDao

    internal abstract fun locationQueryDao(): EncounterFinder

}
