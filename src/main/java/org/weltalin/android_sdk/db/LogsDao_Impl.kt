package org.weltalin.android_sdk.db

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.room.util.getColumnIndexOrThrow
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class LogsDao_Impl(
  __db: RoomDatabase,
) : LogsDao {
  private val db: RoomDatabase

  init {
    this.db = __db
  }

  public override suspend fun getAll(): List<LogMessage> = performSuspending(db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM logs"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
      val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _result: MutableList<LogMessage> = mutableListOf()
      while (_stmt.step()) {
        val _item: LogMessage
        val _tmpTimestamp: Long
        _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
        val _tmpPriority: Int
        _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
        val _tmpMessage: String
        _tmpMessage = _stmt.getText(_columnIndexOfMessage)
        _item = LogMessage(_tmpTimestamp,_tmpPriority,_tmpMessage)
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        _item.id = _tmpId
        _result.add(_item)
      }
      _result
    }
  }

  public override suspend fun getCount(): Long = performSuspending(db, true, false) {
      _connection ->
    val _sql: String = "SELECT COUNT(*) FROM logs"
    _connection.prepare(_sql).use { _stmt ->
      val _result: Long
      if (_stmt.step()) {
        val _tmp: Long
        _tmp = _stmt.getLong(0)
        _result = _tmp
      } else {
        _result = 0L
      }
      _result
    }
  }

  public override suspend fun getSome(offset: Long, limit: Int): List<LogMessage> =
      performSuspending(db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM logs LIMIT ?, ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex,
          offset)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
      val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _result: MutableList<LogMessage> = mutableListOf()
      while (_stmt.step()) {
        val _item: LogMessage
        val _tmpTimestamp: Long
        _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
        val _tmpPriority: Int
        _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
        val _tmpMessage: String
        _tmpMessage = _stmt.getText(_columnIndexOfMessage)
        _item = LogMessage(_tmpTimestamp,_tmpPriority,_tmpMessage)
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        _item.id = _tmpId
        _result.add(_item)
      }
      _result
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM logs"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun insert(
    priority: Int,
    message: String,
  ): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "INSERT INTO logs (priority, message) VALUES(?, ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex,
          priority.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, message)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
