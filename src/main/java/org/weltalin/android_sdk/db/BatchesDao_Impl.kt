/*
 * Stores batch rows (session, timestamp, item count, packet bytes and id) in the Room table
 * batches, and reads them back either alone or joined to their session_info row. Writes go through
 * two adapters built once in init: an insert adapter and a delete-by-id adapter. performSuspending
 * runs each write inside a write transaction. The Flow reads come from createFlow and re-run their
 * SQL each time a listed table changes, while the one-shot counts and lookups run as suspending
 * read-only queries. Every query prepares a statement, finds its columns by name and closes the
 * statement in a finally block, so an exception thrown while mapping rows still releases it.
 */
package org.weltalin.android_sdk.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements BatchesDao against the RoomDatabase given to the constructor, and every method
 * reaches SQLite only through that database's connections.
 */
@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST"])
public class BatchesDao_Impl(
  __db: RoomDatabase,
) : BatchesDao {
  /**
   * Database that every performSuspending and createFlow call below runs on, so all reads and
   * writes share its connections and its invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert, so the same INSERT text and binding order hold for
   * every batch written.
   */
  private val __insertAdapterOfBatches: EntityInsertAdapter<Batches>

  /**
   * Shared by both markSynced overloads; it matches rows only on id, so the other fields of the
   * passed Batches play no part in which row is removed.
   */
  private val __deleteAdapterOfBatches: EntityDeleteOrUpdateAdapter<Batches>
  /**
   * The two adapters are set up here before any DAO method can run, which is why insert and
   * markSynced may use them without null checks.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfBatches = object : EntityInsertAdapter<Batches>() {
      // nullif turns a bound id of 0 into NULL, so SQLite picks a fresh id for a new entity. For
      // example, id 0 inserts under the next free rowid, while id 7 inserts as 7. OR ABORT makes a
      // clash on an existing id throw instead of replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `batches` (`session`,`timestamp`,`dataItems`,`packet`,`id`) VALUES (?,?,?,?,nullif(?, 0))"

      // Binds by position, so the order here must match the column list in createQuery: session,
      // timestamp, dataItems, packet and then id last for the nullif.
      protected override fun bind(statement: SQLiteStatement, entity: Batches) {
        statement.bindText(index = 1, value = entity.session)
        statement.bindLong(index = 2, value = entity.timestamp)
        // The Int count is widened to Long because SQLite integers bind as 64-bit values, and
        // getAll reads it back with toInt.
        statement.bindLong(index = 3, value = entity.dataItems.toLong())
        statement.bindBlob(index = 4, value = entity.packet)
        // Goes into the nullif slot, so a value of 0 means the caller wants a new id assigned.
        statement.bindLong(index = 5, value = entity.id)
      }
    }
    this.__deleteAdapterOfBatches = object : EntityDeleteOrUpdateAdapter<Batches>() {
      // Deletes by primary key only, so a Batches whose id matches no row deletes nothing and
      // raises no error.
      protected override fun createQuery(): String = "DELETE FROM `batches` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Batches) {
        // The single placeholder is the id, so the entity must carry the id read back from the
        // table (for example from getAll) for the delete to hit.
        statement.bindLong(index = 1, value = entity.id)
      }
    }
  }

  /**
   * All items are written in one transaction (isReadOnly false, inTransaction true). If any insert
   * aborts, for example on a duplicate id, the exception propagates and none of the batch is kept.
   */
  public override suspend fun insert(vararg items: Batches): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfBatches.insert(_connection, items)
  }

  /**
   * Removes the row with this item's id, which also makes getCount and the other Flows on batches
   * emit again.
   */
  public override suspend fun markSynced(item: Batches): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfBatches.handle(_connection, item)
  }

  /**
   * Deletes every listed item's row inside one transaction. An empty list runs no delete, and ids
   * with no row are skipped without error.
   */
  public override suspend fun markSynced(items: List<Batches>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfBatches.handleMultiple(_connection, items)
  }

  /**
   * Emits the number of rows in batches and emits again after each write to that table.
   */
  public override fun getCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM batches"
    // The first false means no transaction is used for the read. The table list names batches, so
    // any insert or delete there re-runs this query.
    return createFlow(__db, false, arrayOf("batches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so this branch is taken and the fallback of 0
        // only covers a step that finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every stored batch with its id filled in, an empty list when the table is empty, and a
   * fresh list after each change to batches.
   */
  public override fun getAll(): Flow<List<Batches>> {
    val _sql: String = "SELECT * FROM batches"
    return createFlow(__db, false, arrayOf("batches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name rather than by position, so a column missing from the table
        // makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDataItems: Int = getColumnIndexOrThrow(_stmt, "dataItems")
        val _columnIndexOfPacket: Int = getColumnIndexOrThrow(_stmt, "packet")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<Batches> = mutableListOf()
        // Each step moves to the next row until step returns false, building one Batches per row
        // in table order as SQLite returns it.
        while (_stmt.step()) {
          val _item: Batches
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDataItems: Int
          _tmpDataItems = _stmt.getLong(_columnIndexOfDataItems).toInt()
          val _tmpPacket: ByteArray
          _tmpPacket = _stmt.getBlob(_columnIndexOfPacket)
          // The constructor takes only the four data fields; id is assigned on the next line as a
          // mutable property.
          _item = org.weltalin.android_sdk.db.Batches(session = _tmpSession, timestamp =
              _tmpTimestamp, dataItems = _tmpDataItems, packet = _tmpPacket)
          // Without this the returned entity would keep its default id, and passing it to
          // markSynced would not delete the stored row.
          _item.id = _stmt.getLong(_columnIndexOfId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits each batch paired with its session_info row and re-emits when either table changes.
   */
  public override fun getAllBatchInfo(): Flow<List<BatchInfo>> {
    // The inner join drops batches whose session has no session_info row, and the WHERE clause
    // drops sessions whose token is still null. A batch therefore appears only once its session
    // row exists and has a token.
    val _sql: String = "SELECT * FROM batches JOIN session_info ON batches.session = session_info.uuid WHERE session_info.token IS NOT NULL"
    // Both tables are observed, so a session gaining a token re-runs the query and can add that
    // session's batches to the output.
    return createFlow(__db, false, arrayOf("batches", "session_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * brings back the columns of both joined tables, and each field below is looked
        // up by its column name in that combined row.
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDataItems: Int = getColumnIndexOrThrow(_stmt, "dataItems")
        val _columnIndexOfPacket: Int = getColumnIndexOrThrow(_stmt, "packet")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
        val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
        val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
        val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(_stmt, "location_id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "start_time")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "end_time")
        val _columnIndexOfIngesterTarget: Int = getColumnIndexOrThrow(_stmt, "ingester_target")
        val _columnIndexOfAuthTarget: Int = getColumnIndexOrThrow(_stmt, "auth_target")
        val _columnIndexOfStreamerTarget: Int = getColumnIndexOrThrow(_stmt, "streamer_target")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "api_key")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfRecordVideo: Int = getColumnIndexOrThrow(_stmt, "record_video")
        val _columnIndexOfArcore: Int = getColumnIndexOrThrow(_stmt, "arcore")
        val _columnIndexOfDefunct: Int = getColumnIndexOrThrow(_stmt, "defunct")
        val _result: MutableList<BatchInfo> = mutableListOf()
        // Each joined row yields one BatchInfo, so a session with three batches adds three entries
        // that each carry a copy of the same session data.
        while (_stmt.step()) {
          val _item: BatchInfo
          val _tmpBatch: Batches
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDataItems: Int
          _tmpDataItems = _stmt.getLong(_columnIndexOfDataItems).toInt()
          val _tmpPacket: ByteArray
          _tmpPacket = _stmt.getBlob(_columnIndexOfPacket)
          _tmpBatch = org.weltalin.android_sdk.db.Batches(session = _tmpSession, timestamp =
              _tmpTimestamp, dataItems = _tmpDataItems, packet = _tmpPacket)
          _tmpBatch.id = _stmt.getLong(_columnIndexOfId)
          // The session half is read from the same row after the batch half, using the
          // session_info column indexes found above.
          val _tmpSessionInfo: SessionInfo
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          // token is nullable in SessionInfo, so it is read through an isNull check even though
          // the WHERE clause already filters out null tokens.
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpSensorRate: Int
          _tmpSensorRate = _stmt.getLong(_columnIndexOfSensorRate).toInt()
          val _tmpSensorCalibrated: Boolean
          // Booleans are stored as integers, so any nonzero value reads as true. For example, 1 or
          // 2 gives true and 0 gives false.
          _tmpSensorCalibrated = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt() != 0
          val _tmpSensorWakeup: Boolean
          _tmpSensorWakeup = _stmt.getLong(_columnIndexOfSensorWakeup).toInt() != 0
          val _tmpLocationId: String
          _tmpLocationId = _stmt.getText(_columnIndexOfLocationId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          // end_time may be NULL, which is kept as a null Long rather than read as 0.
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpIngesterTarget: String
          _tmpIngesterTarget = _stmt.getText(_columnIndexOfIngesterTarget)
          val _tmpAuthTarget: String
          _tmpAuthTarget = _stmt.getText(_columnIndexOfAuthTarget)
          val _tmpStreamerTarget: String
          _tmpStreamerTarget = _stmt.getText(_columnIndexOfStreamerTarget)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpRecordVideo: Boolean
          _tmpRecordVideo = _stmt.getLong(_columnIndexOfRecordVideo).toInt() != 0
          val _tmpArcore: Boolean
          _tmpArcore = _stmt.getLong(_columnIndexOfArcore).toInt() != 0
          val _tmpDefunct: Boolean
          _tmpDefunct = _stmt.getLong(_columnIndexOfDefunct).toInt() != 0
          // SessionInfo is built from every session_info column read above, and its locationID
          // field takes the location_id column.
          _tmpSessionInfo = org.weltalin.android_sdk.db.SessionInfo(uuid = _tmpUuid, token = _tmpToken,
              sensorRate = _tmpSensorRate, sensorCalibrated = _tmpSensorCalibrated, sensorWakeup =
              _tmpSensorWakeup, locationID = _tmpLocationId, startTime = _tmpStartTime, endTime =
              _tmpEndTime, ingesterTarget = _tmpIngesterTarget, authTarget = _tmpAuthTarget,
              streamerTarget = _tmpStreamerTarget, apiKey = _tmpApiKey, deviceId = _tmpDeviceId,
              recordVideo = _tmpRecordVideo, arcore = _tmpArcore, defunct = _tmpDefunct)
          // Pairs the batch with its session so each emitted entry carries both halves of the
          // join.
          _item = BatchInfo(batch = _tmpBatch, session = _tmpSessionInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the same joined rows as getAllBatchInfo, limited to batches with an id strictly above
   * the given one.
   */
  public override fun getBatchInfoFrom(id: Int): Flow<List<BatchInfo>> {
    // The comparison is strict, so for id 5 the rows with ids 6, 7 and above come back, and id 0
    // returns every joined row with a positive id.
    val _sql: String = "SELECT * FROM batches JOIN session_info ON batches.session = session_info.uuid WHERE session_info.token IS NOT NULL AND batches.id > ?"
    return createFlow(__db, false, arrayOf("batches", "session_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int argument is widened to Long and bound to the only placeholder, which is the
        // batches.id bound.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDataItems: Int = getColumnIndexOrThrow(_stmt, "dataItems")
        val _columnIndexOfPacket: Int = getColumnIndexOrThrow(_stmt, "packet")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
        val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
        val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
        val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(_stmt, "location_id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "start_time")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "end_time")
        val _columnIndexOfIngesterTarget: Int = getColumnIndexOrThrow(_stmt, "ingester_target")
        val _columnIndexOfAuthTarget: Int = getColumnIndexOrThrow(_stmt, "auth_target")
        val _columnIndexOfStreamerTarget: Int = getColumnIndexOrThrow(_stmt, "streamer_target")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "api_key")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfRecordVideo: Int = getColumnIndexOrThrow(_stmt, "record_video")
        val _columnIndexOfArcore: Int = getColumnIndexOrThrow(_stmt, "arcore")
        val _columnIndexOfDefunct: Int = getColumnIndexOrThrow(_stmt, "defunct")
        val _result: MutableList<BatchInfo> = mutableListOf()
        while (_stmt.step()) {
          val _item: BatchInfo
          val _tmpBatch: Batches
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDataItems: Int
          _tmpDataItems = _stmt.getLong(_columnIndexOfDataItems).toInt()
          val _tmpPacket: ByteArray
          _tmpPacket = _stmt.getBlob(_columnIndexOfPacket)
          _tmpBatch = org.weltalin.android_sdk.db.Batches(session = _tmpSession, timestamp =
              _tmpTimestamp, dataItems = _tmpDataItems, packet = _tmpPacket)
          // The id is copied onto the batch so a caller can pass the largest id seen back into
          // getBatchInfoFrom to read only newer rows.
          _tmpBatch.id = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionInfo: SessionInfo
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpSensorRate: Int
          _tmpSensorRate = _stmt.getLong(_columnIndexOfSensorRate).toInt()
          val _tmpSensorCalibrated: Boolean
          _tmpSensorCalibrated = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt() != 0
          val _tmpSensorWakeup: Boolean
          _tmpSensorWakeup = _stmt.getLong(_columnIndexOfSensorWakeup).toInt() != 0
          val _tmpLocationId: String
          _tmpLocationId = _stmt.getText(_columnIndexOfLocationId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpIngesterTarget: String
          _tmpIngesterTarget = _stmt.getText(_columnIndexOfIngesterTarget)
          val _tmpAuthTarget: String
          _tmpAuthTarget = _stmt.getText(_columnIndexOfAuthTarget)
          val _tmpStreamerTarget: String
          _tmpStreamerTarget = _stmt.getText(_columnIndexOfStreamerTarget)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpRecordVideo: Boolean
          _tmpRecordVideo = _stmt.getLong(_columnIndexOfRecordVideo).toInt() != 0
          val _tmpArcore: Boolean
          _tmpArcore = _stmt.getLong(_columnIndexOfArcore).toInt() != 0
          val _tmpDefunct: Boolean
          _tmpDefunct = _stmt.getLong(_columnIndexOfDefunct).toInt() != 0
          _tmpSessionInfo = org.weltalin.android_sdk.db.SessionInfo(uuid = _tmpUuid, token = _tmpToken,
              sensorRate = _tmpSensorRate, sensorCalibrated = _tmpSensorCalibrated, sensorWakeup =
              _tmpSensorWakeup, locationID = _tmpLocationId, startTime = _tmpStartTime, endTime =
              _tmpEndTime, ingesterTarget = _tmpIngesterTarget, authTarget = _tmpAuthTarget,
              streamerTarget = _tmpStreamerTarget, apiKey = _tmpApiKey, deviceId = _tmpDeviceId,
              recordVideo = _tmpRecordVideo, arcore = _tmpArcore, defunct = _tmpDefunct)
          _item = BatchInfo(batch = _tmpBatch, session = _tmpSessionInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits a single batch instead of a list, re-evaluated whenever batches changes.
   */
  public override fun getSingleAll(): Flow<Batches?> {
    val _sql: String = "SELECT * FROM batches"
    return createFlow(__db, false, arrayOf("batches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDataItems: Int = getColumnIndexOrThrow(_stmt, "dataItems")
        val _columnIndexOfPacket: Int = getColumnIndexOrThrow(_stmt, "packet")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: Batches?
        if (_stmt.step()) {
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDataItems: Int
          _tmpDataItems = _stmt.getLong(_columnIndexOfDataItems).toInt()
          val _tmpPacket: ByteArray
          _tmpPacket = _stmt.getBlob(_columnIndexOfPacket)
          _result = org.weltalin.android_sdk.db.Batches(session = _tmpSession, timestamp =
              _tmpTimestamp, dataItems = _tmpDataItems, packet = _tmpPacket)
          _result.id = _stmt.getLong(_columnIndexOfId)
        } else {
          // An empty batches table emits null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one joined batch and session, or null, from the same join and token filter as
   * getAllBatchInfo.
   */
  public override fun getSingleAllBatchInfo(): Flow<BatchInfo?> {
    val _sql: String = "SELECT * FROM batches JOIN session_info ON batches.session = session_info.uuid WHERE session_info.token IS NOT NULL"
    return createFlow(__db, false, arrayOf("batches", "session_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDataItems: Int = getColumnIndexOrThrow(_stmt, "dataItems")
        val _columnIndexOfPacket: Int = getColumnIndexOrThrow(_stmt, "packet")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
        val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
        val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
        val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(_stmt, "location_id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "start_time")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "end_time")
        val _columnIndexOfIngesterTarget: Int = getColumnIndexOrThrow(_stmt, "ingester_target")
        val _columnIndexOfAuthTarget: Int = getColumnIndexOrThrow(_stmt, "auth_target")
        val _columnIndexOfStreamerTarget: Int = getColumnIndexOrThrow(_stmt, "streamer_target")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "api_key")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfRecordVideo: Int = getColumnIndexOrThrow(_stmt, "record_video")
        val _columnIndexOfArcore: Int = getColumnIndexOrThrow(_stmt, "arcore")
        val _columnIndexOfDefunct: Int = getColumnIndexOrThrow(_stmt, "defunct")
        val _result: BatchInfo?
        if (_stmt.step()) {
          val _tmpBatch: Batches
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDataItems: Int
          _tmpDataItems = _stmt.getLong(_columnIndexOfDataItems).toInt()
          val _tmpPacket: ByteArray
          _tmpPacket = _stmt.getBlob(_columnIndexOfPacket)
          _tmpBatch = org.weltalin.android_sdk.db.Batches(session = _tmpSession, timestamp =
              _tmpTimestamp, dataItems = _tmpDataItems, packet = _tmpPacket)
          _tmpBatch.id = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionInfo: SessionInfo
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpSensorRate: Int
          _tmpSensorRate = _stmt.getLong(_columnIndexOfSensorRate).toInt()
          val _tmpSensorCalibrated: Boolean
          _tmpSensorCalibrated = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt() != 0
          val _tmpSensorWakeup: Boolean
          _tmpSensorWakeup = _stmt.getLong(_columnIndexOfSensorWakeup).toInt() != 0
          val _tmpLocationId: String
          _tmpLocationId = _stmt.getText(_columnIndexOfLocationId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          }
          val _tmpIngesterTarget: String
          _tmpIngesterTarget = _stmt.getText(_columnIndexOfIngesterTarget)
          val _tmpAuthTarget: String
          _tmpAuthTarget = _stmt.getText(_columnIndexOfAuthTarget)
          val _tmpStreamerTarget: String
          _tmpStreamerTarget = _stmt.getText(_columnIndexOfStreamerTarget)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpRecordVideo: Boolean
          _tmpRecordVideo = _stmt.getLong(_columnIndexOfRecordVideo).toInt() != 0
          val _tmpArcore: Boolean
          _tmpArcore = _stmt.getLong(_columnIndexOfArcore).toInt() != 0
          val _tmpDefunct: Boolean
          _tmpDefunct = _stmt.getLong(_columnIndexOfDefunct).toInt() != 0
          _tmpSessionInfo = org.weltalin.android_sdk.db.SessionInfo(uuid = _tmpUuid, token = _tmpToken,
              sensorRate = _tmpSensorRate, sensorCalibrated = _tmpSensorCalibrated, sensorWakeup =
              _tmpSensorWakeup, locationID = _tmpLocationId, startTime = _tmpStartTime, endTime =
              _tmpEndTime, ingesterTarget = _tmpIngesterTarget, authTarget = _tmpAuthTarget,
              streamerTarget = _tmpStreamerTarget, apiKey = _tmpApiKey, deviceId = _tmpDeviceId,
              recordVideo = _tmpRecordVideo, arcore = _tmpArcore, defunct = _tmpDefunct)
          _result = BatchInfo(batch = _tmpBatch, session = _tmpSessionInfo)
        } else {
          // Reached when no batch has a session row with a token, including when either table is
          // empty.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the stored batches whose session column equals the given string. It runs once instead
   * of as a Flow, so it does not follow later changes.
   */
  public override suspend fun getNumBatchesForSession(session: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM batches WHERE session = ?"
    // isReadOnly true and inTransaction false, so this count opens no write transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, session)
        val _result: Int
        // COUNT(*) returns one row even with no match, so an unknown session gives 0.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds up dataItems across all batches in one read-only query.
   */
  public override suspend fun getTotalItems(): Int {
    // SUM over an empty table yields NULL rather than 0.
    val _sql: String = "SELECT SUM(dataItems) FROM batches"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // The single SUM row is read with getLong, which turns the NULL from an empty table into
        // 0. For example, batches holding 10 and 15 items give 25.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every batch of one session in a write transaction. Open Flows on batches then re-run,
   * and a session with no rows changes nothing.
   */
  public override suspend fun deleteAllOfSession(session: String): Unit {
    val _sql: String = "DELETE FROM batches WHERE session = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, session)
        // A single step runs the DELETE; there is no result row to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest timestamp stored for a session, or null when that session has no batches.
   */
  public override suspend fun getLastBatchTimestampForSession(session: String): Long? {
    // Sorting descending with LIMIT 1 keeps only the largest timestamp. For example, rows at 100
    // and 250 give 250.
    val _sql: String = "SELECT timestamp FROM batches WHERE session = ? ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, session)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          // No row means the session has no batches, which also gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every stored field maps to a plain SQLite type, so this DAO needs no type converters and the
     * list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
