/*
 * Reads and writes the Locations table of a Room database with hand-written SQL, serving the
 * LocationStore interface imported from intersections. Each public method opens a connection
 * through Room's performSuspending or performBlocking and hands it to a private companion helper.
 * That helper prepares a statement, binds its arguments, steps through the rows and closes the
 * statement in a finally block. Reads ask for a read-only connection outside a transaction; the
 * insert and delete ask for a writable one inside a transaction. The three row-returning queries
 * share the same column-to-LocationEntry mapping.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import intersections.LocationDao as LocationStore
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

internal class LocationDao(private val database: RoomDatabase) : LocationStore {
    /**
     * Owned by this instance and reached from the companion through the insertLocationEntry
     * extension, since a companion cannot see instance fields on its own.
     */
    private val insertAdapter = LocationInsertAdapter()
    override suspend fun getRecentLocations(amount: Int): List<LocationEntry> {
        // The flags request a read-only connection and no transaction, the same pairing every read
        // here uses.
        return performSuspending(database, true, false) { _connection ->
            selectLatest(_connection, amount = amount)
        }
    }

    /**
     * The only blocking method: performBlocking runs the query and holds the calling thread until
     * it finishes, unlike the suspending methods.
     */
    override fun getLocationsInRange(
        startTime: Long,
        endTime: Long,
        incidentLat: Double,
        incidentLon: Double,
        perimeterSize: Double,
        latDegPerMeter: Double,
        lonDegPerMeter: Double
    ): List<LocationEntry> {
        // Arguments go by position, and the helper's parameter order differs from this method's;
        // since five of them are Doubles, swapping two would still compile and silently change the
        // filter.
        return performBlocking(database, true, false) { _connection ->
            selectLocationsWithin(
                _connection,
                startTime, endTime, incidentLat, latDegPerMeter, perimeterSize, incidentLon, lonDegPerMeter,
            )
        }
    }

    override suspend fun getTotalDistance(): Double? {
        return performSuspending(database, true, false) { _connection ->
            queryAverageLatitude(_connection)
        }
    }

    override suspend fun deleteOlderThan(refTime: Long) {
        // Writes pass false, true: a writable connection inside a transaction, so the delete
        // commits as one unit.
        return performSuspending(database, false, true) { _connection ->
            deleteBeforeTime(_connection, refTime = refTime)
        }
    }

    override suspend fun getLocationsSince(timeStamp: Long): List<LocationEntry> {
        return performSuspending(database, true, false) { _connection ->
            selectSince(_connection, timeStamp = timeStamp)
        }
    }

    override suspend fun insertLocation(locationEntry: LocationEntry) {
        return performSuspending(database, false, true) { _connection ->
            insertLocationEntry(_connection, locationEntry = locationEntry)
        }
    }
    @Suppress("unused", "ClassName")
    internal companion object LocationDaoCompanion {
        /**
         * Every column maps to a primitive or text value, so no type converters are needed.
         */
        public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()

        private fun selectSince(_connection: SQLiteConnection, timeStamp: Long): List<LocationEntry> {
            // Strictly newer than timeStamp, newest first; a row stamped exactly timeStamp is left
            // out.
            val _sql: String = "select * from Locations where ts > ? ORDER BY ts DESC"
            val _stmt = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, timeStamp)
                // Column positions are resolved once by name before the loop; a missing column
                // throws instead of reading the wrong field.
                val _stmtIndexId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _stmtIndexTs: Int = getColumnIndexOrThrow(_stmt, "ts")
                val _stmtIndexLat: Int = getColumnIndexOrThrow(_stmt, "lat")
                val _stmtIndexLon: Int = getColumnIndexOrThrow(_stmt, "lon")
                val _stmtIndexProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
                val _stmtIndexAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
                val _stmtIndexOutsidePerimeter: Int = getColumnIndexOrThrow(_stmt, "outsidePerimeter")
                val _stmtIndexStateColour: Int = getColumnIndexOrThrow(_stmt, "stateColour")
                val _result: MutableList<LocationEntry> = mutableListOf()
                // step() returns false once rows run out, so no matches give an empty list, never
                // null.
                while (_stmt.step()) {
                    val _item: LocationEntry
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_stmtIndexId)
                    val _tmpTs: Long
                    _tmpTs = _stmt.getLong(_stmtIndexTs)
                    val _tmpLat: Double
                    _tmpLat = _stmt.getDouble(_stmtIndexLat)
                    val _tmpLon: Double
                    _tmpLon = _stmt.getDouble(_stmtIndexLon)
                    val _tmpProvider: String
                    _tmpProvider = _stmt.getText(_stmtIndexProvider)
                    val _tmpAccuracy: Float
                    // accuracy is stored as a double and narrowed back to the Float of
                    // LocationEntry.
                    _tmpAccuracy = _stmt.getDouble(_stmtIndexAccuracy).toFloat()
                    val _tmpOutsidePerimeter: Boolean
                    val _tmp: Int
                    // outsidePerimeter is stored as an integer; any nonzero value reads as true,
                    // matching the 1/0 written by LocationInsertAdapter.
                    _tmp = _stmt.getLong(_stmtIndexOutsidePerimeter).toInt()
                    _tmpOutsidePerimeter = _tmp != 0
                    val _tmpStateColour: Int
                    _tmpStateColour = _stmt.getLong(_stmtIndexStateColour).toInt()
                    _item =
                        LocationEntry(locationId = _tmpId, timestamp = _tmpTs, latitude = _tmpLat, longitude = _tmpLon, provider = _tmpProvider, accuracy = _tmpAccuracy, outsidePerimeter = _tmpOutsidePerimeter, stateColour = _tmpStateColour)
                    _result.add(element = _item)
                }
                return _result
            } finally {
                // Closing in finally releases the prepared statement even when a column lookup or
                // read throws.
                _stmt.close()
            }
        }

        private fun selectLocationsWithin(
            _connection: SQLiteConnection,
            startTime: Long,
            endTime: Long,
            incidentLat: Double,
            latDegPerMeter: Double,
            perimeterSize: Double,
            incidentLon: Double,
            lonDegPerMeter: Double,
        ): List<LocationEntry> {
            // Selects fixes with ts in the inclusive range startTime..endTime that lie outside a
            // box around the incident. In each axis, the box's half-width is that fix's accuracy
            // plus perimeterSize, scaled by the degrees-per-metre factor. Example: incidentLat
            // 45.0, latDegPerMeter 0.000009, perimeterSize 100 and accuracy 20 give a limit of
            // 0.000009 × 120 = 0.00108 degrees. A fix at lat 45.002 (difference 0.002) is
            // therefore returned even if its lon matches. SQLite table names ignore case, so
            // locations and Locations are the same table.
            val _sql: String = "select * from locations \n        where (ts between ? and ?)\n        and ((abs(lat - ?) > ? * (accuracy + ?))\n        or   (abs(lon - ?) > ? * (accuracy + ?))) ORDER BY ts"
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, startTime)
                _argIndex = 2
                _stmt.bindLong(_argIndex, endTime)
                _argIndex = 3
                _stmt.bindDouble(_argIndex, incidentLat)
                _argIndex = 4
                _stmt.bindDouble(_argIndex, latDegPerMeter)
                _argIndex = 5
                _stmt.bindDouble(_argIndex, perimeterSize)
                _argIndex = 6
                _stmt.bindDouble(_argIndex, incidentLon)
                _argIndex = 7
                _stmt.bindDouble(_argIndex, lonDegPerMeter)
                // perimeterSize fills both the latitude and longitude margins, so it is bound at
                // slots 5 and 8.
                _argIndex = 8
                _stmt.bindDouble(_argIndex, perimeterSize)
                val _stmtIndexId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _stmtIndexTs: Int = getColumnIndexOrThrow(_stmt, "ts")
                val _stmtIndexLat: Int = getColumnIndexOrThrow(_stmt, "lat")
                val _stmtIndexLon: Int = getColumnIndexOrThrow(_stmt, "lon")
                val _stmtIndexProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
                val _stmtIndexAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
                val _stmtIndexOutsidePerimeter: Int = getColumnIndexOrThrow(_stmt, "outsidePerimeter")
                val _stmtIndexStateColour: Int = getColumnIndexOrThrow(_stmt, "stateColour")
                val _result: MutableList<LocationEntry> = mutableListOf()
                while (_stmt.step()) {
                    val _item: LocationEntry
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_stmtIndexId)
                    val _tmpTs: Long
                    _tmpTs = _stmt.getLong(_stmtIndexTs)
                    val _tmpLat: Double
                    _tmpLat = _stmt.getDouble(_stmtIndexLat)
                    val _tmpLon: Double
                    _tmpLon = _stmt.getDouble(_stmtIndexLon)
                    val _tmpProvider: String
                    _tmpProvider = _stmt.getText(_stmtIndexProvider)
                    val _tmpAccuracy: Float
                    _tmpAccuracy = _stmt.getDouble(_stmtIndexAccuracy).toFloat()
                    val _tmpOutsidePerimeter: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_stmtIndexOutsidePerimeter).toInt()
                    _tmpOutsidePerimeter = _tmp != 0
                    val _tmpStateColour: Int
                    _tmpStateColour = _stmt.getLong(_stmtIndexStateColour).toInt()
                    _item =
                        LocationEntry(locationId = _tmpId, timestamp = _tmpTs, latitude = _tmpLat, longitude = _tmpLon, provider = _tmpProvider, accuracy = _tmpAccuracy, outsidePerimeter = _tmpOutsidePerimeter, stateColour = _tmpStateColour)
                    _result.add(element = _item)
                }
                return _result
            } finally {
                _stmt.close()
            }
        }

        /**
         * Runs inside the transaction opened by insertLocation; the adapter uses INSERT OR ABORT,
         * so a constraint violation raises an exception that propagates out of insertLocation.
         */
        private fun LocationDao.insertLocationEntry(_connection: SQLiteConnection, locationEntry: LocationEntry) {
            insertAdapter.insert(_connection, locationEntry)
        }

        private fun deleteBeforeTime(_connection: SQLiteConnection, refTime: Long) {
            val _sql: String = "delete from Locations where Locations.ts < ? "
            val _stmt = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, refTime)
                // A single step executes the delete; no rows come back.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }

        private fun queryAverageLatitude(_connection: SQLiteConnection): Double? {
            // avg over an empty table yields SQL NULL, which comes back as null rather than 0.
            val _sql: String = "select avg(lat) from Locations"
            val _stmt = _connection.prepare(_sql)
            try {
                val _result: Double?
                if (_stmt.step()) {
                    val _tmp: Double?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getDouble(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                return _result
            } finally {
                _stmt.close()
            }
        }

        private fun selectLatest(_connection: SQLiteConnection, amount: Int): List<LocationEntry> {
            // Newest first, at most amount rows: 0 gives an empty list, and SQLite treats a
            // negative LIMIT as no limit, so -1 returns every row.
            val _sql: String = "select * from Locations ORDER BY ts DESC LIMIT ?"
            val _stmt = _connection.prepare(_sql)
            try {
                val _argIndex: Int = 1
                // The Int amount is widened to Long because statement integers are bound as 64-bit
                // values.
                _stmt.bindLong(_argIndex, amount.toLong())
                val _stmtIndexId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _stmtIndexTs: Int = getColumnIndexOrThrow(_stmt, "ts")
                val _stmtIndexLat: Int = getColumnIndexOrThrow(_stmt, "lat")
                val _stmtIndexLon: Int = getColumnIndexOrThrow(_stmt, "lon")
                val _stmtIndexProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
                val _stmtIndexAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
                val _stmtIndexOutsidePerimeter: Int = getColumnIndexOrThrow(_stmt, "outsidePerimeter")
                val _stmtIndexStateColour: Int = getColumnIndexOrThrow(_stmt, "stateColour")
                val _result: MutableList<LocationEntry> = mutableListOf()
                while (_stmt.step()) {
                    val _item: LocationEntry
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_stmtIndexId)
                    val _tmpTs: Long
                    _tmpTs = _stmt.getLong(_stmtIndexTs)
                    val _tmpLat: Double
                    _tmpLat = _stmt.getDouble(_stmtIndexLat)
                    val _tmpLon: Double
                    _tmpLon = _stmt.getDouble(_stmtIndexLon)
                    val _tmpProvider: String
                    _tmpProvider = _stmt.getText(_stmtIndexProvider)
                    val _tmpAccuracy: Float
                    _tmpAccuracy = _stmt.getDouble(_stmtIndexAccuracy).toFloat()
                    val _tmpOutsidePerimeter: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_stmtIndexOutsidePerimeter).toInt()
                    _tmpOutsidePerimeter = _tmp != 0
                    val _tmpStateColour: Int
                    _tmpStateColour = _stmt.getLong(_stmtIndexStateColour).toInt()
                    _item =
                        LocationEntry(locationId = _tmpId, timestamp = _tmpTs, latitude = _tmpLat, longitude = _tmpLon, provider = _tmpProvider, accuracy = _tmpAccuracy, outsidePerimeter = _tmpOutsidePerimeter, stateColour = _tmpStateColour)
                    _result.add(element = _item)
                }
                return _result
            } finally {
                _stmt.close()
            }
        }
    }
}
