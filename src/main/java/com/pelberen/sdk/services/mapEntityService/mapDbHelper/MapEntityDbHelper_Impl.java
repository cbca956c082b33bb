/*
 * Opens, checks and maintains an SQLite database through Room with three tables of map and task
 * records: PoiExtendedData, GeofenceExtendedData and TaskEntity. createOpenHelper gives Room a
 * delegate that creates or drops the tables. The same delegate checks an existing file column by
 * column against the expected schema and wires each opened connection into the invalidation
 * tracker built by createInvalidationTracker. The schema is at version 7, and getAutoMigrations
 * supplies the migration steps Room can run between older versions. clearAllTables empties every
 * table in one transaction, then checkpoints and compacts the file, while the three DAO getters
 * each build their implementation lazily, once per database instance, under a lock on this object.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supplies the DAO getters declared by the abstract MapEntityDbHelper, together with the schema,
 * migration, converter and invalidation hooks that RoomDatabase calls while it sets itself up.
 */
public final class MapEntityDbHelper_Impl extends MapEntityDbHelper {
  /**
   * Cached DAO instances stay null until first requested. They are volatile so that a value
   * written inside a getter's synchronized block is seen fully built by threads that read it
   * without taking the lock.
   */
  private volatile GeofenceExtendedDao _geofenceExtendedDao;

  /**
   * Filled lazily by getPoiExtendedDao with a PoiExtendedDataDao.
   */
  private volatile PoiExtendedDao _poiExtendedDao;

  /**
   * Filled lazily by getTaskEntityDao with a TaskEntityDao2.
   */
  private volatile TaskEntityDao _taskEntityDao;

  /**
   * Builds the SQLite open helper Room uses for every connection. The RoomOpenHelper compares the
   * stored version and identity hash with the ones given here and decides whether to create
   * tables, run migrations or validate the schema already in the file.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 7 passed to the delegate is the schema version. A file at a lower version triggers
    // migration, or a drop and re-create through dropAllTables when no migration path exists and
    // Room allows destructive fallback.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and NOT NULL flags here must agree with onValidateSchema. A column
        // added here but not there makes validation fail on the next open. IF NOT EXISTS keeps the
        // statement harmless when the table is already present.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PoiExtendedData` (`symbol` TEXT, `perimeter` INTEGER NOT NULL, `location` TEXT, `geofenceId` TEXT, `exposure` TEXT, `editPermission` TEXT, `organizationId` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `locationText` TEXT, `id` TEXT NOT NULL, `type` TEXT, `displayName` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GeofenceExtendedData` (`area` TEXT, `proximity` INTEGER NOT NULL, `active` INTEGER NOT NULL, `dynamicGroup` INTEGER NOT NULL, `affectedContacts` TEXT, `alertedContacts` TEXT, `receivers` TEXT, `alertOnEnter` INTEGER NOT NULL, `alertOnLeave` INTEGER NOT NULL, `alertOnEnterStyle` TEXT, `alertOnLeaveStyle` TEXT, `alarm` INTEGER NOT NULL, `editable` TEXT, `organizationId` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `locationText` TEXT, `id` TEXT NOT NULL, `type` TEXT, `displayName` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TaskEntity` (`geoloc` TEXT, `resolvedTimestamp` INTEGER NOT NULL, `startTimestamp` INTEGER, `assignees` TEXT, `media` TEXT, `organizationId` TEXT, `displayName` TEXT, `updateUser` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, `createdByUser` TEXT, `status` TEXT, `serialId` INTEGER, `splashText` TEXT, `splashType` TEXT, `departmentId` TEXT, `reporterInfo` TEXT, `additionalInfo` TEXT, `metadata` TEXT, `location` TEXT, `communicationType` INTEGER, `dispatchers` TEXT, `log` TEXT, `resolveReason` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `locationText` TEXT, `id` TEXT NOT NULL, `type` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, PRIMARY KEY(`id`))");
        // Room reads the identity hash from this bookkeeping table on each open and compares it
        // with the hash passed to RoomOpenHelper below. INSERT OR REPLACE keeps a single row
        // however often the tables are created.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '57f991e12ca578e4618d87b7c90410fc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays and its row is
        // rewritten when createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `PoiExtendedData`");
        _db.execSQL("DROP TABLE IF EXISTS `GeofenceExtendedData`");
        _db.execSQL("DROP TABLE IF EXISTS `TaskEntity`");
        // Callbacks are told only after the drop, so a listener sees the emptied schema. The list
        // is read once into a local and guarded against null before iterating.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs for a brand-new file, after createAllTables, giving each registered callback a
        // chance to act on the new database.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker started before any callback runs,
        // so code reached from a callback already finds mDatabase set and table tracking ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(_db);
          }
        }
      }

      // Left empty: no work follows a migration for these tables.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Drops Room's FTS content sync triggers before any migration runs, so statements that alter
      // tables are not tied to triggers left from an earlier schema.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each table found in the database with the schema this helper expects.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected PoiExtendedData columns, keyed by name, 19 entries in all. In each Column the
        // boolean is the NOT NULL flag and the number after it is the primary-key position, 0 for
        // ordinary columns and 1 for id.
        final HashMap<String, TableInfo.Column> _columnsPoiExtendedData = new HashMap<String, TableInfo.Column>(19);
        _columnsPoiExtendedData.put("symbol", new TableInfo.Column("symbol", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("perimeter", new TableInfo.Column("perimeter", "INTEGER", true, 0, null, 1));
        _columnsPoiExtendedData.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("geofenceId", new TableInfo.Column("geofenceId", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("exposure", new TableInfo.Column("exposure", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("editPermission", new TableInfo.Column("editPermission", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("organizationId", new TableInfo.Column("organizationId", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("severity", new TableInfo.Column("severity", "INTEGER", true, 0, null, 1));
        _columnsPoiExtendedData.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("locationText", new TableInfo.Column("locationText", "TEXT", false, 0, null, 1));
        // id is the only NOT NULL TEXT column and the sole primary key at position 1. A file whose
        // id lost NOT NULL or its key status fails the comparison below.
        _columnsPoiExtendedData.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsPoiExtendedData.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("createdBy", new TableInfo.Column("createdBy", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("creatorId", new TableInfo.Column("creatorId", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("creationTimestamp", new TableInfo.Column("creationTimestamp", "INTEGER", true, 0, null, 1));
        _columnsPoiExtendedData.put("updateTimestamp", new TableInfo.Column("updateTimestamp", "INTEGER", true, 0, null, 1));
        // No foreign keys or indices are expected, so a table in the file that carries any index
        // or foreign key is reported as a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPoiExtendedData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPoiExtendedData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPoiExtendedData = new TableInfo("PoiExtendedData", _columnsPoiExtendedData, _foreignKeysPoiExtendedData, _indicesPoiExtendedData);
        // Reads the live layout of the table from the file. A missing table yields no columns and
        // so never equals the expected info.
        final TableInfo _existingPoiExtendedData = TableInfo.read(_db, "PoiExtendedData");
        // The first table that differs ends validation. For example, if PoiExtendedData lacks the
        // symbol column, the result names PoiExtendedData with both layouts, and
        // GeofenceExtendedData and TaskEntity are not checked at all. Room then throws with this
        // message instead of opening the file.
        if (!_infoPoiExtendedData.equals(_existingPoiExtendedData)) {
          return new RoomOpenHelper.ValidationResult(false, "PoiExtendedData(com.pelberen.sdk.models.entities.poi.PoiExtendedData).\n"
                  + " Expected:\n" + _infoPoiExtendedData + "\n"
                  + " Found:\n" + _existingPoiExtendedData);
        }
        // Same check for GeofenceExtendedData with its 26 columns, where proximity, active, alarm
        // and the alertOn columns must be NOT NULL INTEGER.
        final HashMap<String, TableInfo.Column> _columnsGeofenceExtendedData = new HashMap<String, TableInfo.Column>(26);
        _columnsGeofenceExtendedData.put("area", new TableInfo.Column("area", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("proximity", new TableInfo.Column("proximity", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("dynamicGroup", new TableInfo.Column("dynamicGroup", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("affectedContacts", new TableInfo.Column("affectedContacts", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertedContacts", new TableInfo.Column("alertedContacts", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("receivers", new TableInfo.Column("receivers", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnEnter", new TableInfo.Column("alertOnEnter", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnLeave", new TableInfo.Column("alertOnLeave", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnEnterStyle", new TableInfo.Column("alertOnEnterStyle", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnLeaveStyle", new TableInfo.Column("alertOnLeaveStyle", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alarm", new TableInfo.Column("alarm", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("editable", new TableInfo.Column("editable", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("organizationId", new TableInfo.Column("organizationId", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("severity", new TableInfo.Column("severity", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("locationText", new TableInfo.Column("locationText", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsGeofenceExtendedData.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("createdBy", new TableInfo.Column("createdBy", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("creatorId", new TableInfo.Column("creatorId", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("creationTimestamp", new TableInfo.Column("creationTimestamp", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("updateTimestamp", new TableInfo.Column("updateTimestamp", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeofenceExtendedData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeofenceExtendedData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeofenceExtendedData = new TableInfo("GeofenceExtendedData", _columnsGeofenceExtendedData, _foreignKeysGeofenceExtendedData, _indicesGeofenceExtendedData);
        final TableInfo _existingGeofenceExtendedData = TableInfo.read(_db, "GeofenceExtendedData");
        if (!_infoGeofenceExtendedData.equals(_existingGeofenceExtendedData)) {
          return new RoomOpenHelper.ValidationResult(false, "GeofenceExtendedData(com.pelberen.sdk.models.entities.GeofenceExtendedData).\n"
                  + " Expected:\n" + _infoGeofenceExtendedData + "\n"
                  + " Found:\n" + _existingGeofenceExtendedData);
        }
        // TaskEntity, with 33 columns, is checked last, so it is only compared when both earlier
        // tables match.
        final HashMap<String, TableInfo.Column> _columnsTaskEntity = new HashMap<String, TableInfo.Column>(33);
        _columnsTaskEntity.put("geoloc", new TableInfo.Column("geoloc", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("resolvedTimestamp", new TableInfo.Column("resolvedTimestamp", "INTEGER", true, 0, null, 1));
        // startTimestamp is nullable while resolvedTimestamp is NOT NULL, matching the CREATE
        // statement; serialId and communicationType are nullable INTEGER as well. Changing either
        // side alone makes validation fail.
        _columnsTaskEntity.put("startTimestamp", new TableInfo.Column("startTimestamp", "INTEGER", false, 0, null, 1));
        _columnsTaskEntity.put("assignees", new TableInfo.Column("assignees", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("media", new TableInfo.Column("media", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("organizationId", new TableInfo.Column("organizationId", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("updateUser", new TableInfo.Column("updateUser", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("creationTimestamp", new TableInfo.Column("creationTimestamp", "INTEGER", true, 0, null, 1));
        _columnsTaskEntity.put("updateTimestamp", new TableInfo.Column("updateTimestamp", "INTEGER", true, 0, null, 1));
        _columnsTaskEntity.put("createdByUser", new TableInfo.Column("createdByUser", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("serialId", new TableInfo.Column("serialId", "INTEGER", false, 0, null, 1));
        _columnsTaskEntity.put("splashText", new TableInfo.Column("splashText", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("splashType", new TableInfo.Column("splashType", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("departmentId", new TableInfo.Column("departmentId", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("reporterInfo", new TableInfo.Column("reporterInfo", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("additionalInfo", new TableInfo.Column("additionalInfo", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("metadata", new TableInfo.Column("metadata", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("communicationType", new TableInfo.Column("communicationType", "INTEGER", false, 0, null, 1));
        _columnsTaskEntity.put("dispatchers", new TableInfo.Column("dispatchers", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("log", new TableInfo.Column("log", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("resolveReason", new TableInfo.Column("resolveReason", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("severity", new TableInfo.Column("severity", "INTEGER", true, 0, null, 1));
        _columnsTaskEntity.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("locationText", new TableInfo.Column("locationText", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsTaskEntity.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("createdBy", new TableInfo.Column("createdBy", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("creatorId", new TableInfo.Column("creatorId", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTaskEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTaskEntity = new TableInfo("TaskEntity", _columnsTaskEntity, _foreignKeysTaskEntity, _indicesTaskEntity);
        final TableInfo _existingTaskEntity = TableInfo.read(_db, "TaskEntity");
        if (!_infoTaskEntity.equals(_existingTaskEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "TaskEntity(com.pelberen.sdk.models.entities.TaskEntity).\n"
                  + " Expected:\n" + _infoTaskEntity + "\n"
                  + " Found:\n" + _existingTaskEntity);
        }
        // Reached only when all three tables match, so the existing file is opened as it is.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "57f991e12ca578e4618d87b7c90410fc", "63c4fe8fb8779072e0d3649d87fd7c18");
    // The helper is created under config.name and routes every open, create and upgrade event
    // through _openCallback; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory carried in the configuration decides which SQLite implementation backs the
    // helper; this method only supplies the configuration.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Lists the three tables whose writes Room tracks so that observers of query results can be
   * notified. Both maps are empty because no shadow FTS tables or views are declared here.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PoiExtendedData","GeofenceExtendedData","TaskEntity");
  }

  /**
   * Deletes every row from all three tables but keeps the tables themselves and room_master_table,
   * so the schema version and identity hash survive.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes, checkpoint and VACUUM below all
    // block on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes share one transaction, so either all tables are emptied or, if a delete
      // throws, none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PoiExtendedData`");
      _db.execSQL("DELETE FROM `GeofenceExtendedData`");
      _db.execSQL("DELETE FROM `TaskEntity`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete threw. Without setTransactionSuccessful, the rows deleted so far are
      // rolled back here.
      super.endTransaction();
      // A full WAL checkpoint copies the write-ahead log back into the main file before VACUUM
      // compacts it. The cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction.
      if (!_db.inTransaction()) {
        // When this call is nested inside a caller's transaction, endTransaction above leaves that
        // outer transaction open, so compaction is skipped and only the deletes take effect.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Room chains these steps by their start and end versions. A file at version 2, for instance,
   * runs all four in order and ends at version 6. The spec map argument is not used by any step.
   */
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    _autoMigrations.add(new Migration2To3());
    _autoMigrations.add(new Migration3To4());
    _autoMigrations.add(new Migration4To5());
    _autoMigrations.add(new Migration5To6());
    return _autoMigrations;
  }

  /**
   * Returns an empty set, so Room demands no AutoMigrationSpec instances from the database
   * builder.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecs = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecs;
  }

  /**
   * Tells Room which type converter classes each DAO needs, keyed by the DAO interface. Room
   * checks these against the converters registered on the builder when the database is set up.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(GeofenceExtendedDao.class, GeofenceExtendedDaoImpl.getRequiredConverters());
    // PoiExtendedDao gets its list from emptyClassList, while the other two DAOs report theirs
    // through getRequiredConverters.
    _typeConvertersMap.put(PoiExtendedDao.class, PoiExtendedDataDao.emptyClassList());
    _typeConvertersMap.put(TaskEntityDao.class, TaskEntityDao2.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Double-checked lazy creation. The unlocked read serves every call after the first, and the
   * second null check inside the lock stops two threads that both saw null from building two DAOs.
   */
  @Override
  public GeofenceExtendedDao getGeofenceExtendedDao() {
    if (_geofenceExtendedDao != null) {
      return _geofenceExtendedDao;
    } else {
      synchronized(this) {
        if(_geofenceExtendedDao == null) {
          _geofenceExtendedDao = new GeofenceExtendedDaoImpl(this);
        }
        return _geofenceExtendedDao;
      }
    }
  }

  /**
   * Same lazy pattern as getGeofenceExtendedDao. All three getters lock on this, so the first
   * creation of one DAO briefly blocks the first creation of the others.
   */
  @Override
  public PoiExtendedDao getPoiExtendedDao() {
    if (_poiExtendedDao != null) {
      return _poiExtendedDao;
    } else {
      synchronized(this) {
        if(_poiExtendedDao == null) {
          _poiExtendedDao = new PoiExtendedDataDao(this);
        }
        return _poiExtendedDao;
      }
    }
  }

  /**
   * Returns the single TaskEntityDao2 for this database instance, built on first use under the
   * same lock.
   */
  @Override
  public TaskEntityDao getTaskEntityDao() {
    if (_taskEntityDao != null) {
      return _taskEntityDao;
    } else {
      synchronized(this) {
        if(_taskEntityDao == null) {
          _taskEntityDao = new TaskEntityDao2(this);
        }
        return _taskEntityDao;
      }
    }
  }
}
