/*
 * Implements EncounterFinder with one raw SQL query run through Room's suspending connection
 * helper. findEncounters supplies the SQL and its three numbers, and queryEncounters binds them to
 * five placeholders, reads each row into an Encounters and closes the statement even when binding
 * or reading fails. Each row pairs a Locations fix with an Almanac entry whose time window
 * contains the fix.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import intersections.EncounterFinder
import kotlin.reflect.KClass

internal class RoomEncounterDao(private val database: RoomDatabase) : EncounterFinder {
    companion object {
        val typeConverters: List<KClass<*>>
            get() = emptyList()

        private fun queryEncounters(
            sql: String,
            tolerance: Double,
            latMatrixFactor: Double,
            lonMatrixFactor: Double,
            statement: SQLiteConnection
        ): List<Encounters> = statement.prepare(sql).run {
            // The placeholder order follows the SQL: the accuracy limit, then tolerance and factor
            // for latitude, then tolerance and factor for longitude, so tolerance is bound three
            // times.
            try {
                bindDouble(1, tolerance)
                bindDouble(2, tolerance)
                bindDouble(3, latMatrixFactor)
                bindDouble(4, tolerance)
                bindDouble(5, lonMatrixFactor)

                val items = ArrayList<Encounters>()

                // Column indexes follow the SELECT list: columns 2 and 3 hold the fix's position
                // as incidentLat/incidentLon, and columns 4 and 5 hold the Almanac position as
                // lat/lon.
                while (step()) {
                    val almanacId = getText(0)
                    val ts = getLong(1)
                    val incidentLat = getDouble(2)
                    val incidentLon = getDouble(3)
                    val lat = getDouble(4)
                    val lon = getDouble(5)
                    val notes = getText(6)
                    val address = getText(7)

                    items += Encounters(
                        almanacId,
                        ts,
                        lat,
                        lon,
                        incidentLat,
                        incidentLon,
                        notes,
                        address
                    )
                }
                items
            } finally {
                close()
            }
        }
    }


    /**
     * Runs read-only, outside a transaction. Example: tolerance 10, accuracy 5 and factor 2e-5
     * accept a latitude difference below 15 × 2e-5 = 3e-4; fixes with accuracy 20 or more are
     * dropped, and at most 1000 rows return, earliest first.
     */
    override suspend fun findEncounters(
        toleranceMeters: Double,
        latDegPerM: Double,
        lonDegPerM: Double
    ) = performSuspending(database, true, false) { connection ->
        queryEncounters(
            "SELECT Almanac.almanacId as almanacId, Locations.ts, Locations.lat as incidentLat, Locations.lon as incidentLon, Almanac.lat, Almanac.lon, Almanac.notes, Almanac.address\n" +
                    "        from Locations join Almanac \n" +
                    "        where Locations.accuracy < (? * 2)\n" +
                    "            and (Locations.ts between Almanac.fromTs and Almanac.toTs)\n" +
                    "            and abs(Locations.lat - Almanac.lat) < (? + Locations.accuracy) * ? \n" +
                    "            and abs(Locations.lon - Almanac.lon) < (? + Locations.accuracy) * ?\n" +
                    "            ORDER BY Locations.ts\n" +
                    "            limit 1000",
            toleranceMeters, latDegPerM, lonDegPerM, connection
        )
    }

}
