/*
 * Maps SessionInfo objects to and from rows of the session_info table through Room's connection
 * API. Writes go through three adapter objects: each binds entity fields into a prepared INSERT,
 * UPDATE or DELETE, and the call runs inside a write transaction. Reads prepare a SELECT, look up
 * each column index by name, step through the rows and rebuild SessionInfo values field by field.
 * Booleans are stored as 0 or 1 integers, and a null token or endTime is stored as SQL NULL. Some
 * readers are one-shot suspend or blocking calls, while those returning Flow re-run whenever Room
 * reports a change to the tables they name.
 */
package org.weltalin.android_sdk.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements SessionInfoDao against the RoomDatabase passed in. It keeps no cached rows, so every
 * call reads or writes the database directly. The only state shared between methods is db and the
 * three adapters, and none of them changes after construction.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:filename")
class SessionInfoDao_Impl(
    __db: RoomDatabase,
) : SessionInfoDao {
    /**
     * Each method here passes this database to a Room helper (performSuspending, performBlocking
     * or createFlow), which supplies the SQLiteConnection its block uses. It is assigned once and
     * never replaced.
     */
    private val db: RoomDatabase

    /**
     * Stores the constructor argument. None of the adapter objects declared below reads db, so
     * running their initialisers after this block does not change what they do.
     */
    init {
        this.db = __db
    }

    /**
     * Binds one SessionInfo into the 16 placeholders of the INSERT. Placeholder n takes the nth
     * column in the column list, so adding, removing or reordering a column means changing the
     * query text and the bind indexes together. A mismatch would put values into the wrong columns
     * without any error.
     */
    private val insertAdapter: EntityInsertAdapter<SessionInfo> =
        object : EntityInsertAdapter<SessionInfo>() {
            // With OR ABORT, a constraint violation such as a duplicate key makes the statement
            // fail with an exception. Because insert() runs this inside a transaction, that
            // exception leaves performSuspending and the transaction is not committed.
            override fun createQuery(): String =
                "INSERT OR ABORT INTO `session_info` (`uuid`,`token`,`sensor_rate`,`sensor_calibrated`,`sensor_wakeup`,`location_id`,`start_time`,`end_time`,`ingester_target`,`auth_target`,`streamer_target`,`api_key`,`device_id`,`record_video`,`arcore`,`defunct`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            override fun bind(
                statement: SQLiteStatement,
                entity: SessionInfo,
            ) {
                // SQLite bind indexes start at 1, not 0. uuid has no null branch because bindText
                // takes a non-null String, so the property must be non-null for this line to
                // compile.
                statement.bindText(1, entity.uuid)
                // token may be absent, and then it is written as SQL NULL. getNullTokens and
                // getAllNullTokens later select exactly these rows with token IS NULL, and
                // getSessionForToken can never match them.
                val _tmpToken: String? = entity.token
                if (_tmpToken == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpToken)
                }
                // sensorRate is widened from Int to Long for binding, and the readers narrow it
                // back with toInt. A value written here therefore reads back unchanged, for
                // example 50 stored and 50 returned.
                statement.bindLong(3, entity.sensorRate.toLong())
                // Booleans are written as integers: true binds 1 and false binds 0. The readers
                // decode with != 0, so this encoding reads back as the original value.
                val _tmp: Int = if (entity.sensorCalibrated) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                val _tmp_1: Int = if (entity.sensorWakeup) 1 else 0
                statement.bindLong(5, _tmp_1.toLong())
                statement.bindText(6, entity.locationID)
                // startTime is already a Long, so it is bound as it is. It has no null branch
                // because bindLong needs a value here, unlike end_time just below.
                statement.bindLong(7, entity.startTime)
                // A session without an endTime is written with NULL here. The end_time IS NOT NULL
                // filters in the ended-session queries leave such rows out until an update stores
                // a time.
                val _tmpEndTime: Long? = entity.endTime
                if (_tmpEndTime == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpEndTime)
                }
                // The remaining String properties are bound with no null checks, because bindText
                // takes a non-null String. Columns 9 to 13 follow the order of the column list in
                // createQuery.
                statement.bindText(9, entity.ingesterTarget)
                statement.bindText(10, entity.authTarget)
                statement.bindText(11, entity.streamerTarget)
                statement.bindText(12, entity.apiKey)
                statement.bindText(13, entity.deviceId)
                val _tmp_2: Int = if (entity.recordVideo) 1 else 0
                statement.bindLong(14, _tmp_2.toLong())
                val _tmp_3: Int = if (entity.arcore) 1 else 0
                statement.bindLong(15, _tmp_3.toLong())
                // defunct fills placeholder 16, the last one, which matches the sixteenth column
                // named in the INSERT.
                val _tmp_4: Int = if (entity.defunct) 1 else 0
                statement.bindLong(16, _tmp_4.toLong())
            }
        }
    /**
     * Deletes by uuid alone and ignores every other field of the entity passed in. A SessionInfo
     * whose other fields differ from the stored row still deletes it if the uuid matches, and a
     * uuid with no row deletes nothing.
     */
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<SessionInfo> =
        object : EntityDeleteOrUpdateAdapter<SessionInfo>() {
            // Only the uuid column is compared, so the number of rows removed depends only on how
            // many rows carry that uuid.
            override fun createQuery(): String = "DELETE FROM `session_info` WHERE `uuid` = ?"

            override fun bind(
                statement: SQLiteStatement,
                entity: SessionInfo,
            ) {
                statement.bindText(1, entity.uuid)
            }
        }
    /**
     * Rewrites all 16 columns of the row whose uuid equals entity.uuid. Placeholders 1 to 16 are
     * the SET values, and placeholder 17 is the WHERE key.
     */
    private val updateAdapter: EntityDeleteOrUpdateAdapter<SessionInfo> =
        object : EntityDeleteOrUpdateAdapter<SessionInfo>() {
            // With OR ABORT, a constraint failure throws and the update does not take effect. An
            // entity whose uuid matches no row updates nothing and raises no error.
            override fun createQuery(): String =
                "UPDATE OR ABORT `session_info` SET `uuid` = ?,`token` = ?,`sensor_rate` = ?,`sensor_calibrated` = ?,`sensor_wakeup` = ?,`location_id` = ?,`start_time` = ?,`end_time` = ?,`ingester_target` = ?,`auth_target` = ?,`streamer_target` = ?,`api_key` = ?,`device_id` = ?,`record_video` = ?,`arcore` = ?,`defunct` = ? WHERE `uuid` = ?"

            override fun bind(
                statement: SQLiteStatement,
                entity: SessionInfo,
            ) {
                // uuid is bound from the same property at index 1 (SET) and at index 17 (WHERE),
                // so this statement never changes a row's uuid: the value it writes is the value
                // it searched by.
                statement.bindText(1, entity.uuid)
                // Bindings 2 to 16 use the same order and the same null and boolean encoding as
                // insertAdapter.bind. A change to either bind method has to be copied to the
                // other, or inserted and updated rows would be stored differently.
                val _tmpToken: String? = entity.token
                if (_tmpToken == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpToken)
                }
                statement.bindLong(3, entity.sensorRate.toLong())
                val _tmp: Int = if (entity.sensorCalibrated) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                val _tmp_1: Int = if (entity.sensorWakeup) 1 else 0
                statement.bindLong(5, _tmp_1.toLong())
                statement.bindText(6, entity.locationID)
                statement.bindLong(7, entity.startTime)
                val _tmpEndTime: Long? = entity.endTime
                if (_tmpEndTime == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpEndTime)
                }
                statement.bindText(9, entity.ingesterTarget)
                statement.bindText(10, entity.authTarget)
                statement.bindText(11, entity.streamerTarget)
                statement.bindText(12, entity.apiKey)
                statement.bindText(13, entity.deviceId)
                val _tmp_2: Int = if (entity.recordVideo) 1 else 0
                statement.bindLong(14, _tmp_2.toLong())
                val _tmp_3: Int = if (entity.arcore) 1 else 0
                statement.bindLong(15, _tmp_3.toLong())
                val _tmp_4: Int = if (entity.defunct) 1 else 0
                statement.bindLong(16, _tmp_4.toLong())
                // The WHERE key comes last because it is the last ? in the query text. Example:
                // for uuid "u1" with 16 columns set, the statement updates only the row whose uuid
                // is "u1".
                statement.bindText(17, entity.uuid)
            }
        }

    /**
     * Runs the insert on a writable connection (isReadOnly false) inside a transaction
     * (inTransaction true). It suspends instead of blocking the calling thread, and an OR ABORT
     * failure surfaces as an exception from this call.
     */
    override suspend fun insert(item: SessionInfo) {
        performSuspending(
            db,
            false,
            true,
        ) { _connection: SQLiteConnection ->
            insertAdapter.insert(_connection, item)
        }
    }

    /**
     * Deletes the row of every session passed in, matching by uuid, all within one transaction. If
     * one deletion throws, the transaction is not committed and none of the deletions are kept. An
     * empty argument list removes nothing, and uuids with no stored row are passed over without
     * error.
     */
    override suspend fun markSynced(vararg list: SessionInfo) {
        performSuspending(
            db,
            false,
            true,
        ) { _connection: SQLiteConnection ->
            deleteAdapter.handleMultiple(_connection, list)
        }
    }

    /**
     * Writes the whole entity over its stored row inside a transaction. The count of changed rows
     * that handle produces is discarded, so the caller cannot tell whether a matching row existed.
     */
    override suspend fun update(item: SessionInfo) {
        performSuspending(
            db,
            false,
            true,
        ) { _connection: SQLiteConnection ->
            updateAdapter.handle(_connection, item)
        }
    }

    /**
     * One-shot read of every row, run on a read-only connection with no transaction (isReadOnly
     * true, inTransaction false). An empty table gives an empty list, not null. The query has no
     * ORDER BY, so the rows come in whatever order SQLite returns them.
     */
    override suspend fun all(): List<SessionInfo> =
        performSuspending(
            db,
            true,
            false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info")
            // The try/finally closes the prepared statement on every exit path, including when a
            // column lookup, a getter or the SessionInfo constructor throws.
            try {
                // With SELECT *, column positions depend on the table definition, so each index is
                // looked up by name once before the loop and reused for every row. If a column is
                // missing, getColumnIndexOrThrow throws before any row is read.
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                // Rows are collected into a new mutable list, which is returned through
                // performSuspending as a List.
                val _result: MutableList<SessionInfo> = mutableListOf()
                // step() moves to the next row and returns false after the last one. With zero
                // rows the loop body never runs and the empty list is returned.
                while (_stmt.step()) {
                    val _item: SessionInfo
                    val _tmpUuid: String
                    // Getters take the 0-based column index found above, while binds earlier in
                    // this class use 1-based placeholder indexes. The two numbering schemes must
                    // not be mixed.
                    _tmpUuid = _stmt.getText(_columnIndexOfUuid)
                    // isNull is checked before getText so that a NULL token becomes Kotlin null.
                    // This mirrors the bindNull branch used when writing.
                    val _tmpToken: String?
                    if (_stmt.isNull(_columnIndexOfToken)) {
                        _tmpToken = null
                    } else {
                        _tmpToken = _stmt.getText(_columnIndexOfToken)
                    }
                    val _tmpSensorRate: Int
                    // sensor_rate is read as a 64-bit value and narrowed with toInt. Values
                    // written by insertAdapter or updateAdapter started as Int, so they fit
                    // without loss.
                    _tmpSensorRate = _stmt.getLong(_columnIndexOfSensorRate).toInt()
                    val _tmpSensorCalibrated: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    // Example: a stored 1 gives _tmp = 1, so sensorCalibrated is true; a stored 0
                    // gives false. Any other nonzero integer, such as 2, also decodes as true.
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
                    val _tmpStartTime: Long
                    _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                    // end_time has its own null branch because an unfinished session was written
                    // with NULL. Skipping the isNull check would not return Kotlin null for such a
                    // row.
                    val _tmpEndTime: Long?
                    if (_stmt.isNull(_columnIndexOfEndTime)) {
                        _tmpEndTime = null
                    } else {
                        _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
                    }
                    // The target, key and device columns are read with getText and no null check,
                    // matching the non-null binds in the adapters.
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    // Named arguments tie each decoded value to its constructor parameter by name,
                    // so the order of the local reads above does not have to match the order of
                    // the parameters.
                    _item =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                    _result.add(_item)
                }
                // The list is the block's result, which performSuspending hands back to the caller
                // after the finally block has closed the statement.
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Observable form of all(). When collected, createFlow runs the block once, then runs it again
     * each time Room invalidates session_info and emits the fresh list. Passing false means each
     * run is not wrapped in a transaction. Nothing is queried until a collector subscribes.
     */
    override fun getAll(): Flow<List<SessionInfo>> =
        createFlow(
            db,
            false,
            arrayOf<String>("session_info"),
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info")
            try {
                // Each re-run prepares a new statement, so the column indexes are looked up again
                // on every emission, not just once per Flow.
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                // A new list is built for each emission, so a list that a collector has already
                // received is not changed by later writes.
                val _result: MutableList<SessionInfo> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SessionInfo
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
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _item =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                // The statement is closed at the end of every emission. The next invalidation
                // prepares a fresh one instead of reusing this one.
                _stmt.close()
            }
        }

    /**
     * Emits only rows whose end_time is set, meaning sessions written with a non-null endTime.
     * Invalidation is table-wide, so any write to session_info re-runs the query, including writes
     * to rows the filter excludes.
     */
    override fun getEndedSessions(): Flow<List<SessionInfo>> =
        createFlow(
            db,
            false,
            arrayOf<String>("session_info"),
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info WHERE end_time IS NOT NULL")
            try {
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                val _result: MutableList<SessionInfo> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SessionInfo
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
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
                    val _tmpStartTime: Long
                    _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                    // The WHERE clause excludes NULL end_time, so rows from this query never take
                    // the null branch below. The decoding is still the same as in the other
                    // readers.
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _item =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Suspend snapshot of the same ended-session filter as getEndedSessions. It reads once on a
     * read-only connection and does not follow later changes.
     */
    override suspend fun getAllEndedSessions(): List<SessionInfo> =
        performSuspending(
            db,
            true,
            false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info WHERE end_time IS NOT NULL")
            try {
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                val _result: MutableList<SessionInfo> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SessionInfo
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
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _item =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Emits ended sessions that have no batches row whose session column equals their uuid. Both
     * tables are listed for invalidation, so adding a batch for a session drops it from the next
     * emission. Example: if session A has ended and has two batches and session B has ended and
     * has none, the result holds only B. Once both of A's batch rows are deleted, the next
     * emission holds A and B.
     */
    override fun getEndedSessionsFlow(): Flow<List<SessionInfo>> =
        createFlow(
            db,
            false,
            arrayOf<String>(
                "session_info",
                "batches",
            ),
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement =
                _connection.prepare("SELECT session_info.* FROM session_info WHERE end_time IS NOT NULL AND NOT EXISTS (SELECT 1 FROM batches WHERE session_info.uuid = batches.session)")
            try {
                // The query selects session_info.* rather than *, so no batches columns enter the
                // result set. These name lookups therefore resolve only against session_info's
                // columns.
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                val _result: MutableList<SessionInfo> = mutableListOf()
                // The NOT EXISTS test is applied per session inside SQLite, so each row that
                // reaches this loop already has no matching batch and needs no further check here.
                while (_stmt.step()) {
                    val _item: SessionInfo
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
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _item =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Returns the session with the given uuid, or null when none matches. If several rows matched,
     * only the first one stepped is decoded and the rest are never read.
     */
    override suspend fun getByUUID(uuid: String): SessionInfo? =
        performSuspending(
            db,
            true,
            false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info WHERE uuid = ?")
            try {
                // The lookup key fills the single placeholder at index 1 before the first step().
                // The column lookups that follow depend only on the query shape, not on the bound
                // value.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, uuid)
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                // The code uses if (step()) instead of a loop, so at most one row is turned into a
                // SessionInfo. A false result from the first step() leads straight to null.
                val _result: SessionInfo?
                if (_stmt.step()) {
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
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _result =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                } else {
                    // An unknown uuid returns null instead of throwing, which is how this method
                    // differs from getSessionForToken.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Blocking count of all rows. performBlocking holds the calling thread until the query
     * finishes, unlike the suspend readers, and uses a read-only connection with no transaction.
     */
    override fun getCount(): Int =
        performBlocking(
            db,
            true,
            false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM session_info")
            try {
                val _result: Int
                // COUNT(*) always yields exactly one row, even on an empty table (value 0), so the
                // else branch is only a fallback. Column 0 is the count because it is the only
                // column selected. Example: three stored sessions give getLong(0) = 3, which is
                // returned as 3.
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Emits every session whose token is NULL, which insertAdapter writes when entity.token is
     * null. It re-emits on each change to session_info, so a session drops out of the next list
     * once an update stores a token for it.
     */
    override fun getNullTokens(): Flow<List<SessionInfo>> =
        createFlow(
            db,
            false,
            arrayOf<String>("session_info"),
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info WHERE token IS NULL")
            try {
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                val _result: MutableList<SessionInfo> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SessionInfo
                    val _tmpUuid: String
                    _tmpUuid = _stmt.getText(_columnIndexOfUuid)
                    // Every row returned here has a NULL token because of the WHERE clause, so
                    // this branch always yields null. The shared decoding keeps the field handling
                    // identical to the other readers.
                    val _tmpToken: String?
                    if (_stmt.isNull(_columnIndexOfToken)) {
                        _tmpToken = null
                    } else {
                        _tmpToken = _stmt.getText(_columnIndexOfToken)
                    }
                    val _tmpSensorRate: Int
                    _tmpSensorRate = _stmt.getLong(_columnIndexOfSensorRate).toInt()
                    val _tmpSensorCalibrated: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _item =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Suspend snapshot of the sessions with a NULL token, read once on a read-only connection. It
     * does not follow later writes the way getNullTokens does.
     */
    override suspend fun getAllNullTokens(): List<SessionInfo> =
        performSuspending(
            db,
            true,
            false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info WHERE token IS NULL")
            try {
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                val _result: MutableList<SessionInfo> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SessionInfo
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
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _item =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Returns the session whose token equals the argument. The return type is non-null, so an
     * empty result throws instead of returning null. SQL NULL never equals a bound value, so
     * sessions with no token can never be found here.
     */
    override suspend fun getSessionForToken(token: String): SessionInfo =
        performSuspending(
            db,
            true,
            false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM session_info WHERE token = ?")
            try {
                // The token fills the only placeholder. With several matching rows, only the first
                // one stepped is decoded.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, token)
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfSensorRate: Int = getColumnIndexOrThrow(_stmt, "sensor_rate")
                val _columnIndexOfSensorCalibrated: Int = getColumnIndexOrThrow(_stmt, "sensor_calibrated")
                val _columnIndexOfSensorWakeup: Int = getColumnIndexOrThrow(_stmt, "sensor_wakeup")
                val _columnIndexOfLocationID: Int = getColumnIndexOrThrow(_stmt, "location_id")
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
                // _result is non-null and has no initial value. The else branch throws, so it is
                // assigned exactly once on the only path that reaches the return.
                val _result: SessionInfo
                if (_stmt.step()) {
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
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSensorCalibrated).toInt()
                    _tmpSensorCalibrated = _tmp != 0
                    val _tmpSensorWakeup: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSensorWakeup).toInt()
                    _tmpSensorWakeup = _tmp_1 != 0
                    val _tmpLocationID: String
                    _tmpLocationID = _stmt.getText(_columnIndexOfLocationID)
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
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRecordVideo).toInt()
                    _tmpRecordVideo = _tmp_2 != 0
                    val _tmpArcore: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfArcore).toInt()
                    _tmpArcore = _tmp_3 != 0
                    val _tmpDefunct: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfDefunct).toInt()
                    _tmpDefunct = _tmp_4 != 0
                    _result =
                        SessionInfo(
                            uuid = _tmpUuid,
                            token = _tmpToken,
                            sensorRate = _tmpSensorRate,
                            sensorCalibrated = _tmpSensorCalibrated,
                            sensorWakeup = _tmpSensorWakeup,
                            locationID = _tmpLocationID,
                            startTime = _tmpStartTime,
                            endTime = _tmpEndTime,
                            ingesterTarget = _tmpIngesterTarget,
                            authTarget = _tmpAuthTarget,
                            streamerTarget = _tmpStreamerTarget,
                            apiKey = _tmpApiKey,
                            deviceId = _tmpDeviceId,
                            recordVideo = _tmpRecordVideo,
                            arcore = _tmpArcore,
                            defunct = _tmpDefunct,
                        )
                } else {
                    // error() throws IllegalStateException with this message. The finally block
                    // still closes the statement, and because the read runs outside a transaction,
                    // nothing has to be undone.
                    error("The query result was empty, but expected a single row to return a NON-NULL object of type <org.weltalin.android_sdk.db.SessionInfo>.")
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Blocking lookup of only the token column for a uuid. It returns null both when no session
     * has that uuid and when the session's token is NULL, so a caller cannot tell these two cases
     * apart from the result alone.
     */
    override fun getTokenForSession(uuid: String): String? =
        performBlocking(
            db,
            true,
            false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT token FROM session_info WHERE uuid = ?")
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, uuid)
                // Only one column is selected, so the token sits at index 0 and no name lookup is
                // needed.
                val _result: String?
                if (_stmt.step()) {
                    val _tmp: String?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Lists the type converter classes this DAO needs. It is empty because every SessionInfo field
     * is converted to or from TEXT or INTEGER directly in the bind and read code above.
     */
    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
