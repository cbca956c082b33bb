/*
 * Implements the abstract SensorDatabase on Room, describing six tables and giving out one
 * data-access object per table. Room drives the work through the delegate from createOpenDelegate.
 * On a new file it runs createAllTables. On an older version it runs onPreMigrate, the two
 * registered automatic migrations and onValidateSchema before onPostMigrate. The same six table
 * names are written out by hand in table creation, dropping, validation, the invalidation tracker
 * and clearAllTables, so adding or renaming a table means changing every one of those lists
 * together. DAO objects are built lazily, once per database instance, and then shared by all
 * callers.
 */
package org.weltalin.android_sdk.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Every member overrides a SensorDatabase or Room hook, and the only per-instance state is the six
 * lazy DAO holders, each of which passes this database to its DAO implementation.
 */
internal class SensorDatabase_Impl : SensorDatabase() {
  /**
   * lazy uses Kotlin's default synchronized mode, so concurrent first calls still build a single
   * SessionInfoDao_Impl; the five holders below behave the same way for their own DAO.
   */
  private val _sessionInfoDao: Lazy<SessionInfoDao> = lazy {
    SessionInfoDao_Impl(this)
  }

  private val _keyInfoDao: Lazy<KeyInfoDao> = lazy {
    KeyInfoDao_Impl(this)
  }

  private val _sessionLocationDao: Lazy<SessionLocationDao> = lazy {
    SessionLocationDao_Impl(this)
  }

  private val _batchesDao: Lazy<BatchesDao> = lazy {
    BatchesDao_Impl(this)
  }

  private val _logsDao: Lazy<LogsDao> = lazy {
    LogsDao_Impl(this)
  }

  private val _videoUploadDao: Lazy<VideoUploadDao> = lazy {
    VideoUploadDao_Impl(this)
  }

  /**
   * Room calls this to get the object whose callbacks create, migrate, validate and open the
   * schema; the delegate is a local anonymous object with no state of its own.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 3 is the schema version this class expects. The first hash is also written into
    // room_master_table by createAllTables, and Room compares the stored value with this one on
    // open, so the two copies must always change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "223a6d9e9c9882206b28f61fb31e5f06", "42960302618b6a9f43bc8f2101a1192d") {
      // Every statement uses IF NOT EXISTS, so running it on a file that already has some of these
      // tables skips those tables, keeps their rows and creates only the missing ones.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only location_id and arcore have defaults, so an insert that omits them stores '1' and
        // false; token and end_time may be NULL, and every other column must be supplied.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session_info` (`uuid` TEXT NOT NULL, `token` TEXT, `sensor_rate` INTEGER NOT NULL, `sensor_calibrated` INTEGER NOT NULL, `sensor_wakeup` INTEGER NOT NULL, `location_id` TEXT NOT NULL DEFAULT '1', `start_time` INTEGER NOT NULL, `end_time` INTEGER, `ingester_target` TEXT NOT NULL, `auth_target` TEXT NOT NULL, `streamer_target` TEXT NOT NULL, `api_key` TEXT NOT NULL, `device_id` TEXT NOT NULL, `record_video` INTEGER NOT NULL, `arcore` INTEGER NOT NULL DEFAULT false, `defunct` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
        // The key is the triple apiKey, authTarget, ingesterTarget, so two rows may share an
        // apiKey when either target differs; env falls back to 'production' and streamTarget to
        // NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `key_info` (`apiKey` TEXT NOT NULL, `authTarget` TEXT NOT NULL, `ingesterTarget` TEXT NOT NULL, `streamTarget` TEXT DEFAULT NULL, `env` TEXT NOT NULL DEFAULT 'production', `deviceId` TEXT NOT NULL, `lastLocation` TEXT, PRIMARY KEY(`apiKey`, `authTarget`, `ingesterTarget`))")
        // The composite key lets the same location id appear once per apiKey, e.g. ids "a" under
        // two different keys are two rows, while a second ("k","a") collides.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session_location` (`apiKey` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `customerId` TEXT NOT NULL, `maps` TEXT, `por` TEXT, PRIMARY KEY(`apiKey`, `id`))")
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, e.g. after rows 1 to 3
        // are deleted the next insert still gets 4; packet must be a non-null BLOB.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `batches` (`session` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `dataItems` INTEGER NOT NULL, `packet` BLOB NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        // The timestamp default turns SQLite's julianday('now') into an integer millisecond count:
        // subtract 2440587.5 days and multiply by 86400000, the milliseconds in a day, e.g.
        // 2440588.5 gives 1 day, which is 86400000.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `logs` (`timestamp` INTEGER NOT NULL DEFAULT (CAST((julianday('now') - 2440587.5)*86400000 AS INTEGER)), `priority` INTEGER NOT NULL, `message` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        // Keyed by uuid alone; imgspath and uploadId may be NULL, and every other column is
        // required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_upload` (`uuid` TEXT NOT NULL, `token` TEXT NOT NULL, `env` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `filepath` TEXT NOT NULL, `metapath` TEXT NOT NULL, `imgspath` TEXT, `uploadId` TEXT, PRIMARY KEY(`uuid`))")
        // room_master_table is missing from the drop and clear lists, so its row survives
        // dropAllTables and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the row with this fixed id, so repeating table creation
        // still leaves exactly one stored hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '223a6d9e9c9882206b28f61fb31e5f06')")
      }

      // Drops only the six entity tables; IF EXISTS lets it run even when some are already gone,
      // and since no foreign keys link them the order is free.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `session_info`")
        connection.execSQL("DROP TABLE IF EXISTS `key_info`")
        connection.execSQL("DROP TABLE IF EXISTS `session_location`")
        connection.execSQL("DROP TABLE IF EXISTS `batches`")
        connection.execSQL("DROP TABLE IF EXISTS `logs`")
        connection.execSQL("DROP TABLE IF EXISTS `video_upload`")
      }

      // Nothing runs after creation, so a fresh database starts with no seed rows.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up table-change tracking on the connection as it opens, so observers of the six
      // tables hear about writes made through it.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Room's full-text-search sync triggers are dropped before the automatic migrations change
      // any table; the call is made whether or not such triggers exist.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra step follows migration.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the six tables in a fixed order and returns at the first table whose layout
      // differs, so a report names only that table and the tables after it go unchecked. Each
      // check builds the expected TableInfo from the column list and compares it with what the
      // live connection reports.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSessionInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // primaryKeyPosition is the column's 1-based place in the primary key, and 0 means the
        // column is outside the key; uuid is the only key column here.
        _columnsSessionInfo.put("uuid", Column(
            name = "uuid",
            type = "TEXT",
            primaryKeyPosition = 1,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("token", Column(
            name = "token",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = false,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("sensor_rate", Column(
            name = "sensor_rate",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("sensor_calibrated", Column(
            name = "sensor_calibrated",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("sensor_wakeup", Column(
            name = "sensor_wakeup",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        // defaultValue holds the SQL default text as written in createAllTables, here the quoted
        // literal '1', and has to stay in line with that DDL for the comparison to pass.
        _columnsSessionInfo.put("location_id", Column(
            name = "location_id",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = "'1'",
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("start_time", Column(
            name = "start_time",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("end_time", Column(
            name = "end_time",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = false,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("ingester_target", Column(
            name = "ingester_target",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("auth_target", Column(
            name = "auth_target",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("streamer_target", Column(
            name = "streamer_target",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("api_key", Column(
            name = "api_key",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("device_id", Column(
            name = "device_id",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("record_video", Column(
            name = "record_video",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        // The expected default is the bare word false, matching the arcore clause in
        // createAllTables.
        _columnsSessionInfo.put("arcore", Column(
            name = "arcore",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = "false",
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionInfo.put("defunct", Column(
            name = "defunct",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        // The empty sets say that session_info is expected to have neither foreign keys nor
        // indices, and each later table is declared the same way.
        val _foreignKeysSessionInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessionInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessionInfo: TableInfo = TableInfo("session_info", _columnsSessionInfo,
            _foreignKeysSessionInfo, _indicesSessionInfo)
        // read asks the connection for the actual columns, keys and indices of session_info.
        val _existingSessionInfo: TableInfo = read(connection, "session_info")
        // On a mismatch the message gives the table and entity class, then the expected
        // description, then the one found.
        if (!_infoSessionInfo.equals(_existingSessionInfo)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = """
                  |session_info(org.weltalin.android_sdk.db.SessionInfo).
                  | Expected:
                  |""".trimMargin() + _infoSessionInfo + """
                  |
                  | Found:
                  |""".trimMargin() + _existingSessionInfo)
        }
        val _columnsKeyInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The three key columns take positions 1, 2 and 3 in the order of the PRIMARY KEY clause,
        // so swapping two positions fails validation even though the columns are the same.
        _columnsKeyInfo.put("apiKey", Column(
            name = "apiKey",
            type = "TEXT",
            primaryKeyPosition = 1,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsKeyInfo.put("authTarget", Column(
            name = "authTarget",
            type = "TEXT",
            primaryKeyPosition = 2,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsKeyInfo.put("ingesterTarget", Column(
            name = "ingesterTarget",
            type = "TEXT",
            primaryKeyPosition = 3,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        // The expected default is the text NULL, mirroring DEFAULT NULL in the DDL.
        _columnsKeyInfo.put("streamTarget", Column(
            name = "streamTarget",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = "NULL",
            notNull = false,
            createdFrom = 1
        ))
        // The default keeps its single quotes because it is compared as SQL text, not as the
        // string value.
        _columnsKeyInfo.put("env", Column(
            name = "env",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = "'production'",
            notNull = true,
            createdFrom = 1
        ))
        _columnsKeyInfo.put("deviceId", Column(
            name = "deviceId",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsKeyInfo.put("lastLocation", Column(
            name = "lastLocation",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = false,
            createdFrom = 1
        ))
        val _foreignKeysKeyInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKeyInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKeyInfo: TableInfo = TableInfo("key_info", _columnsKeyInfo, _foreignKeysKeyInfo,
            _indicesKeyInfo)
        val _existingKeyInfo: TableInfo = read(connection, "key_info")
        if (!_infoKeyInfo.equals(_existingKeyInfo)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = """
                  |key_info(org.weltalin.android_sdk.db.KeyInfo).
                  | Expected:
                  |""".trimMargin() + _infoKeyInfo + """
                  |
                  | Found:
                  |""".trimMargin() + _existingKeyInfo)
        }
        val _columnsSessionLocation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // apiKey and id take key positions 1 and 2, matching PRIMARY KEY(apiKey, id).
        _columnsSessionLocation.put("apiKey", Column(
            name = "apiKey",
            type = "TEXT",
            primaryKeyPosition = 1,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionLocation.put("id", Column(
            name = "id",
            type = "TEXT",
            primaryKeyPosition = 2,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionLocation.put("name", Column(
            name = "name",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        // latitude and longitude are the only REAL columns in the schema, and both are required.
        _columnsSessionLocation.put("latitude", Column(
            name = "latitude",
            type = "REAL",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionLocation.put("longitude", Column(
            name = "longitude",
            type = "REAL",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionLocation.put("customerId", Column(
            name = "customerId",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsSessionLocation.put("maps", Column(
            name = "maps",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = false,
            createdFrom = 1
        ))
        _columnsSessionLocation.put("por", Column(
            name = "por",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = false,
            createdFrom = 1
        ))
        val _foreignKeysSessionLocation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessionLocation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessionLocation: TableInfo = TableInfo("session_location", _columnsSessionLocation,
            _foreignKeysSessionLocation, _indicesSessionLocation)
        val _existingSessionLocation: TableInfo = read(connection, "session_location")
        if (!_infoSessionLocation.equals(_existingSessionLocation)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = """
                  |session_location(org.weltalin.android_sdk.db.SessionLocation).
                  | Expected:
                  |""".trimMargin() + _infoSessionLocation + """
                  |
                  | Found:
                  |""".trimMargin() + _existingSessionLocation)
        }
        val _columnsBatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBatches.put("session", Column(
            name = "session",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsBatches.put("timestamp", Column(
            name = "timestamp",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsBatches.put("dataItems", Column(
            name = "dataItems",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsBatches.put("packet", Column(
            name = "packet",
            type = "BLOB",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        // id is listed last but has key position 1; map equality ignores insertion order, so only
        // the name and the attributes matter.
        _columnsBatches.put("id", Column(
            name = "id",
            type = "INTEGER",
            primaryKeyPosition = 1,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        val _foreignKeysBatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBatches: TableInfo = TableInfo("batches", _columnsBatches, _foreignKeysBatches,
            _indicesBatches)
        val _existingBatches: TableInfo = read(connection, "batches")
        if (!_infoBatches.equals(_existingBatches)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = """
                  |batches(org.weltalin.android_sdk.db.Batches).
                  | Expected:
                  |""".trimMargin() + _infoBatches + """
                  |
                  | Found:
                  |""".trimMargin() + _existingBatches)
        }
        val _columnsLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The expected default must match the DDL expression character for character, including
        // its outer parentheses.
        _columnsLogs.put("timestamp", Column(
            name = "timestamp",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = "(CAST((julianday('now') - 2440587.5)*86400000 AS INTEGER))",
            notNull = true,
            createdFrom = 1
        ))
        _columnsLogs.put("priority", Column(
            name = "priority",
            type = "INTEGER",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsLogs.put("message", Column(
            name = "message",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        // As in batches, id is the autoincrement key at position 1.
        _columnsLogs.put("id", Column(
            name = "id",
            type = "INTEGER",
            primaryKeyPosition = 1,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        val _foreignKeysLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLogs: TableInfo = TableInfo("logs", _columnsLogs, _foreignKeysLogs, _indicesLogs)
        val _existingLogs: TableInfo = read(connection, "logs")
        if (!_infoLogs.equals(_existingLogs)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = """
                  |logs(org.weltalin.android_sdk.db.LogMessage).
                  | Expected:
                  |""".trimMargin() + _infoLogs + """
                  |
                  | Found:
                  |""".trimMargin() + _existingLogs)
        }
        val _columnsVideoUpload: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // uuid is the sole key column, so each uuid has at most one upload row.
        _columnsVideoUpload.put("uuid", Column(
            name = "uuid",
            type = "TEXT",
            primaryKeyPosition = 1,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsVideoUpload.put("token", Column(
            name = "token",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsVideoUpload.put("env", Column(
            name = "env",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsVideoUpload.put("deviceId", Column(
            name = "deviceId",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsVideoUpload.put("filepath", Column(
            name = "filepath",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsVideoUpload.put("metapath", Column(
            name = "metapath",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = true,
            createdFrom = 1
        ))
        _columnsVideoUpload.put("imgspath", Column(
            name = "imgspath",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = false,
            createdFrom = 1
        ))
        _columnsVideoUpload.put("uploadId", Column(
            name = "uploadId",
            type = "TEXT",
            primaryKeyPosition = 0,
            defaultValue = null,
            notNull = false,
            createdFrom = 1
        ))
        val _foreignKeysVideoUpload: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoUpload: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoUpload: TableInfo = TableInfo("video_upload", _columnsVideoUpload,
            _foreignKeysVideoUpload, _indicesVideoUpload)
        val _existingVideoUpload: TableInfo = read(connection, "video_upload")
        if (!_infoVideoUpload.equals(_existingVideoUpload)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = """
                  |video_upload(org.weltalin.android_sdk.db.VideoUpload).
                  | Expected:
                  |""".trimMargin() + _infoVideoUpload + """
                  |
                  | Found:
                  |""".trimMargin() + _existingVideoUpload)
        }
        // Reached only when all six tables matched, so there is no message to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because no full-text or view tables are declared; the tracker watches
   * exactly the six tables named here.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "session_info", "key_info",
        "session_location", "batches", "logs", "video_upload")
  }

  /**
   * Deletes the rows of the six tables but keeps the tables themselves and room_master_table; the
   * false flag matches the empty foreign-key sets declared in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "session_info", "key_info", "session_location", "batches", "logs",
        "video_upload")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can check that they were supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SessionInfoDao::class, SessionInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KeyInfoDao::class, KeyInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionLocationDao::class, SessionLocationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BatchesDao::class, BatchesDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LogsDao::class, LogsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoUploadDao::class, VideoUploadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because neither automatic migration takes a spec, so the builder needs to supply no
   * AutoMigrationSpec instance.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The spec map is not read. Room chains these steps by version, e.g. a version-1 file runs 1 to
   * 2 and then 2 to 3, while a version-2 file runs only the second.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(SensorDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(SensorDatabase_AutoMigration_2_3_Impl())
    return _autoMigrations
  }

  /**
   * Each accessor reads its lazy holder, so the first call builds the DAO and every later call on
   * this database returns that same instance.
   */
  public override fun sessionInfoDao(): SessionInfoDao = _sessionInfoDao.value

  public override fun keyInfoDao(): KeyInfoDao = _keyInfoDao.value

  public override fun sessionLocationDao(): SessionLocationDao = _sessionLocationDao.value

  public override fun batchesDao(): BatchesDao = _batchesDao.value

  public override fun logsDao(): LogsDao = _logsDao.value

  public override fun videoUploadDao(): VideoUploadDao = _videoUploadDao.value
}
