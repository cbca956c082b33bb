package org.weltalin.android_sdk.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room DAO for the session_location table, in the form Room generates it. Writes bind a
 * SessionLocation's fields by 1-based parameter position in column order; reads map each row by
 * column name.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:filename")
class SessionLocationDao_Impl(
    __db: RoomDatabase,
) : SessionLocationDao {
    private val db: RoomDatabase

    init {
        this.db = __db
    }

    private val insertAdapter: EntityInsertAdapter<SessionLocation> =
        object : EntityInsertAdapter<SessionLocation>() {
            override fun createQuery(): String =
                "INSERT OR REPLACE INTO `session_location` (`apiKey`,`id`,`name`,`latitude`,`longitude`,`customerId`,`maps`,`por`) VALUES (?,?,?,?,?,?,?,?)"

            override fun bind(
                statement: SQLiteStatement,
                entity: SessionLocation,
            ) {
                statement.bindText(1, entity.apiKey)
                statement.bindText(2, entity.id)
                statement.bindText(3, entity.name)
                statement.bindDouble(4, entity.latitude)
                statement.bindDouble(5, entity.longitude)
                statement.bindText(6, entity.customerId)
                val _tmpMaps: String? = entity.maps
                if (_tmpMaps == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpMaps)
                }
                val _tmpPor: String? = entity.por
                if (_tmpPor == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpPor)
                }
            }
        }

    override suspend fun get(key: String): List<SessionLocation> {
        val _sql: String = "SELECT * FROM session_location WHERE apiKey = ?"
        return performSuspending(db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, key)
                val _result: MutableList<SessionLocation> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(readRow(_stmt))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun get(key: String, id: String): SessionLocation? {
        val _sql: String = "SELECT * FROM session_location WHERE apiKey = ? AND id = ? LIMIT 1"
        return performSuspending(db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, key)
                _stmt.bindText(2, id)
                if (_stmt.step()) readRow(_stmt) else null
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun insert(list: List<SessionLocation>) {
        performSuspending(db, false, true) { _connection: SQLiteConnection ->
            insertAdapter.insert(_connection, list)
        }
    }

    /** Maps the row the statement stands on, looking each column up by name. */
    private fun readRow(_stmt: SQLiteStatement): SessionLocation {
        val _columnIndexOfMaps: Int = getColumnIndexOrThrow(_stmt, "maps")
        val _columnIndexOfPor: Int = getColumnIndexOrThrow(_stmt, "por")
        return SessionLocation(
            apiKey = _stmt.getText(getColumnIndexOrThrow(_stmt, "apiKey")),
            id = _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
            name = _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
            latitude = _stmt.getDouble(getColumnIndexOrThrow(_stmt, "latitude")),
            longitude = _stmt.getDouble(getColumnIndexOrThrow(_stmt, "longitude")),
            customerId = _stmt.getText(getColumnIndexOrThrow(_stmt, "customerId")),
            maps = if (_stmt.isNull(_columnIndexOfMaps)) null else _stmt.getText(_columnIndexOfMaps),
            por = if (_stmt.isNull(_columnIndexOfPor)) null else _stmt.getText(_columnIndexOfPor),
        )
    }

    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
