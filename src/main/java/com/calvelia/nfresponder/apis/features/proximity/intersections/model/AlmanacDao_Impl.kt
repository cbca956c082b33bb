package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
class AlmanacDao_Impl(
  `__db`: RoomDatabase,
) : AlmanacDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfAlmanacEntry: EntityInsertAdapter<AlmanacEntry>
  init {
    this.__db = __db
    this.__insertionAdapterOfAlmanacEntry = object : EntityInsertAdapter<AlmanacEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Almanac` (`sid`,`almanacId`,`fromTs`,`toTs`,`lat`,`lon`,`notes`,`address`,`locationType`,`name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AlmanacEntry) {
        statement.bindLong(1, entity.sid)
        statement.bindText(2, entity.almanacId)
        statement.bindLong(3, entity.fromTs)
        statement.bindLong(4, entity.toTs)
        statement.bindDouble(5, entity.lat)
        statement.bindDouble(6, entity.lon)
        statement.bindText(7, entity.notes)
        statement.bindText(8, entity.address)
        statement.bindText(9, entity.locationType)
        statement.bindText(10, entity.name)
      }
    }
  }

  public override suspend fun replaceAll(deleteByTs: Long, almanacData: List<AlmanacEntry>): Unit {
    performInTransactionSuspending(__db) {
      super@AlmanacDao_Impl.replaceAll(deleteByTs, almanacData)
    }
  }

  public override suspend fun insertAll(almanacData: List<AlmanacEntry>): Unit =
      performSuspending(__db, false, true, { _connection ->
    __insertionAdapterOfAlmanacEntry.insert(_connection, almanacData)
  })

  public override suspend fun insert(entry: AlmanacEntry): Unit = performSuspending(__db, false,
      true, { _connection ->
    __insertionAdapterOfAlmanacEntry.insert(_connection, entry)
  })

  public override suspend fun deleteOlderThan(ts: Long): Unit =
      performSuspending(__db, false, true, { _connection ->
    val _sql: String = "delete from Almanac where Almanac.toTs<?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ts)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  })

  public override suspend fun deleteByLocationType(locationType: String): Unit =
      performSuspending(__db, false, true, { _connection ->
    val _sql: String = "delete from Almanac where Almanac.locationType=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, locationType)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  })

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
