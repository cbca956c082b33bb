package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.e0_2;

import j6.m_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for the PoiExtendedData, GeofenceExtendedData and TaskEntity tables. The CREATE
 * statements, the expected-schema maps in g and the table names given to the invalidation tracker
 * all have to name the same three tables and columns, or the schema check fails on open.
 */
public final class MapEntityDbHelper_Impl extends MapEntityDbHelper {
  private volatile GeofenceExtendedDao _geofenceExtendedDao;

  private volatile PoiExtendedDao _poiExtendedDao;

  private volatile TaskEntityDao _taskEntityDao;

  @Override
  protected m6.d_2 createOpenHelper(androidx.room.d_2 config) {
    final e0_2 _openCallback = new e0_2(config, new e0_2.b_2(7) {
      @Override
      public void a(m6.c_2 _db) {
        // No foreign keys or indices are declared, which is why the check in g uses empty sets for
        // all three tables.
        _db.I("CREATE TABLE IF NOT EXISTS `PoiExtendedData` (`symbol` TEXT, `perimeter` INTEGER NOT NULL, `location` TEXT, `geofenceId` TEXT, `exposure` TEXT, `editPermission` TEXT, `organizationId` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `locationText` TEXT, `id` TEXT NOT NULL, `type` TEXT, `displayName` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.I("CREATE TABLE IF NOT EXISTS `GeofenceExtendedData` (`area` TEXT, `proximity` INTEGER NOT NULL, `active` INTEGER NOT NULL, `dynamicGroup` INTEGER NOT NULL, `affectedContacts` TEXT, `alertedContacts` TEXT, `receivers` TEXT, `alertOnEnter` INTEGER NOT NULL, `alertOnLeave` INTEGER NOT NULL, `alertOnEnterStyle` TEXT, `alertOnLeaveStyle` TEXT, `alarm` INTEGER NOT NULL, `editable` TEXT, `organizationId` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `locationText` TEXT, `id` TEXT NOT NULL, `type` TEXT, `displayName` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.I("CREATE TABLE IF NOT EXISTS `TaskEntity` (`geoloc` TEXT, `resolvedTimestamp` INTEGER NOT NULL, `startTimestamp` INTEGER, `assignees` TEXT, `media` TEXT, `organizationId` TEXT, `displayName` TEXT, `updateUser` TEXT, `creationTimestamp` INTEGER NOT NULL, `updateTimestamp` INTEGER NOT NULL, `createdByUser` TEXT, `status` TEXT, `serialId` INTEGER, `splashText` TEXT, `splashType` TEXT, `departmentId` TEXT, `reporterInfo` TEXT, `additionalInfo` TEXT, `metadata` TEXT, `location` TEXT, `communicationType` INTEGER, `dispatchers` TEXT, `log` TEXT, `resolveReason` TEXT, `severity` INTEGER NOT NULL, `color` TEXT, `locationText` TEXT, `id` TEXT NOT NULL, `type` TEXT, `description` TEXT, `createdBy` TEXT, `creatorId` TEXT, `updateBy` TEXT, PRIMARY KEY(`id`))");
        _db.I("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, even if this runs again.
        _db.I("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '57f991e12ca578e4618d87b7c90410fc')");
      }

      @Override
      public void b(m6.c_2 _db) {
        // Only the three entity tables are dropped; the master table row stays and is overwritten
        // when the tables are created again.
        _db.I("DROP TABLE IF EXISTS `PoiExtendedData`");
        _db.I("DROP TABLE IF EXISTS `GeofenceExtendedData`");
        _db.I("DROP TABLE IF EXISTS `TaskEntity`");
        // The callback list is read once into a local and may be null, so it is null-checked
        // before iterating. The same applies in c and d.
        final List<? extends RoomDatabase.b_2> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.b_2 _callback : _callbacks) {
            _callback.d(_db);
          }
        }
      }

      @Override
      public void c(m6.c_2 _db) {
        final List<? extends RoomDatabase.b_2> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.b_2 _callback : _callbacks) {
            _callback.b(_db);
          }
        }
      }

      @Override
      public void d(m6.c_2 _db) {
        // mDatabase is assigned before the invalidation tracker is set up and before callbacks
        // run, so both see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        final List<? extends RoomDatabase.b_2> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.b_2 _callback : _callbacks) {
            _callback.f(_db);
          }
        }
      }

      @Override
      public void e(m6.c_2 _db) {
      }

      @Override
      public void f(m6.c_2 _db) {
        androidx.room.util.a_2.c(_db);
      }

      // Compares each table found in the database with the schema this helper expects.
      @Override
      public e0_2.c_2 g(m6.c_2 _db) {
        // Capacity 19 equals the column count of PoiExtendedData, as 26 and 33 do for the next two
        // tables. Keep each map in step with its CREATE statement. The third argument is true
        // exactly for NOT NULL columns, and the fourth is 1 only for id, the PRIMARY KEY.
        final HashMap<String, m_2.a_2> _columnsPoiExtendedData = new HashMap<String, m_2.a_2>(19);
        _columnsPoiExtendedData.put("symbol", new m_2.a_2("symbol", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("perimeter", new m_2.a_2("perimeter", "INTEGER", true, 0, null, 1));
        _columnsPoiExtendedData.put("location", new m_2.a_2("location", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("geofenceId", new m_2.a_2("geofenceId", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("exposure", new m_2.a_2("exposure", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("editPermission", new m_2.a_2("editPermission", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("organizationId", new m_2.a_2("organizationId", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("severity", new m_2.a_2("severity", "INTEGER", true, 0, null, 1));
        _columnsPoiExtendedData.put("color", new m_2.a_2("color", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("locationText", new m_2.a_2("locationText", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("id", new m_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsPoiExtendedData.put("type", new m_2.a_2("type", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("displayName", new m_2.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("description", new m_2.a_2("description", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("createdBy", new m_2.a_2("createdBy", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("creatorId", new m_2.a_2("creatorId", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("updateBy", new m_2.a_2("updateBy", "TEXT", false, 0, null, 1));
        _columnsPoiExtendedData.put("creationTimestamp", new m_2.a_2("creationTimestamp", "INTEGER", true, 0, null, 1));
        _columnsPoiExtendedData.put("updateTimestamp", new m_2.a_2("updateTimestamp", "INTEGER", true, 0, null, 1));
        final HashSet<m_2.c_2> _foreignKeysPoiExtendedData = new HashSet<m_2.c_2>(0);
        final HashSet<m_2.d_2> _indicesPoiExtendedData = new HashSet<m_2.d_2>(0);
        final m_2 _infoPoiExtendedData = new m_2("PoiExtendedData", _columnsPoiExtendedData, _foreignKeysPoiExtendedData, _indicesPoiExtendedData);
        final m_2 _existingPoiExtendedData = m_2.a(_db, "PoiExtendedData");
        // The first table that differs ends the check. Later tables are not compared, and the
        // message carries both the expected and the found layout.
        if (!_infoPoiExtendedData.equals(_existingPoiExtendedData)) {
          return new e0_2.c_2(false, "PoiExtendedData(com.pelberen.sdk.models.entities.poi.PoiExtendedData).\n"
                  + " Expected:\n" + _infoPoiExtendedData + "\n"
                  + " Found:\n" + _existingPoiExtendedData);
        }
        final HashMap<String, m_2.a_2> _columnsGeofenceExtendedData = new HashMap<String, m_2.a_2>(26);
        _columnsGeofenceExtendedData.put("area", new m_2.a_2("area", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("proximity", new m_2.a_2("proximity", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("active", new m_2.a_2("active", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("dynamicGroup", new m_2.a_2("dynamicGroup", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("affectedContacts", new m_2.a_2("affectedContacts", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertedContacts", new m_2.a_2("alertedContacts", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("receivers", new m_2.a_2("receivers", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnEnter", new m_2.a_2("alertOnEnter", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnLeave", new m_2.a_2("alertOnLeave", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnEnterStyle", new m_2.a_2("alertOnEnterStyle", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alertOnLeaveStyle", new m_2.a_2("alertOnLeaveStyle", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("alarm", new m_2.a_2("alarm", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("editable", new m_2.a_2("editable", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("organizationId", new m_2.a_2("organizationId", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("severity", new m_2.a_2("severity", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("color", new m_2.a_2("color", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("locationText", new m_2.a_2("locationText", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("id", new m_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsGeofenceExtendedData.put("type", new m_2.a_2("type", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("displayName", new m_2.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("description", new m_2.a_2("description", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("createdBy", new m_2.a_2("createdBy", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("creatorId", new m_2.a_2("creatorId", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("updateBy", new m_2.a_2("updateBy", "TEXT", false, 0, null, 1));
        _columnsGeofenceExtendedData.put("creationTimestamp", new m_2.a_2("creationTimestamp", "INTEGER", true, 0, null, 1));
        _columnsGeofenceExtendedData.put("updateTimestamp", new m_2.a_2("updateTimestamp", "INTEGER", true, 0, null, 1));
        final HashSet<m_2.c_2> _foreignKeysGeofenceExtendedData = new HashSet<m_2.c_2>(0);
        final HashSet<m_2.d_2> _indicesGeofenceExtendedData = new HashSet<m_2.d_2>(0);
        final m_2 _infoGeofenceExtendedData = new m_2("GeofenceExtendedData", _columnsGeofenceExtendedData, _foreignKeysGeofenceExtendedData, _indicesGeofenceExtendedData);
        final m_2 _existingGeofenceExtendedData = m_2.a(_db, "GeofenceExtendedData");
        if (!_infoGeofenceExtendedData.equals(_existingGeofenceExtendedData)) {
          return new e0_2.c_2(false, "GeofenceExtendedData(com.pelberen.sdk.models.entities.GeofenceExtendedData).\n"
                  + " Expected:\n" + _infoGeofenceExtendedData + "\n"
                  + " Found:\n" + _existingGeofenceExtendedData);
        }
        // startTimestamp, serialId and communicationType are INTEGER but nullable here, unlike the
        // other INTEGER columns, so their flag is false.
        final HashMap<String, m_2.a_2> _columnsTaskEntity = new HashMap<String, m_2.a_2>(33);
        _columnsTaskEntity.put("geoloc", new m_2.a_2("geoloc", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("resolvedTimestamp", new m_2.a_2("resolvedTimestamp", "INTEGER", true, 0, null, 1));
        _columnsTaskEntity.put("startTimestamp", new m_2.a_2("startTimestamp", "INTEGER", false, 0, null, 1));
        _columnsTaskEntity.put("assignees", new m_2.a_2("assignees", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("media", new m_2.a_2("media", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("organizationId", new m_2.a_2("organizationId", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("displayName", new m_2.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("updateUser", new m_2.a_2("updateUser", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("creationTimestamp", new m_2.a_2("creationTimestamp", "INTEGER", true, 0, null, 1));
        _columnsTaskEntity.put("updateTimestamp", new m_2.a_2("updateTimestamp", "INTEGER", true, 0, null, 1));
        _columnsTaskEntity.put("createdByUser", new m_2.a_2("createdByUser", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("status", new m_2.a_2("status", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("serialId", new m_2.a_2("serialId", "INTEGER", false, 0, null, 1));
        _columnsTaskEntity.put("splashText", new m_2.a_2("splashText", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("splashType", new m_2.a_2("splashType", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("departmentId", new m_2.a_2("departmentId", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("reporterInfo", new m_2.a_2("reporterInfo", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("additionalInfo", new m_2.a_2("additionalInfo", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("metadata", new m_2.a_2("metadata", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("location", new m_2.a_2("location", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("communicationType", new m_2.a_2("communicationType", "INTEGER", false, 0, null, 1));
        _columnsTaskEntity.put("dispatchers", new m_2.a_2("dispatchers", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("log", new m_2.a_2("log", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("resolveReason", new m_2.a_2("resolveReason", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("severity", new m_2.a_2("severity", "INTEGER", true, 0, null, 1));
        _columnsTaskEntity.put("color", new m_2.a_2("color", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("locationText", new m_2.a_2("locationText", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("id", new m_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsTaskEntity.put("type", new m_2.a_2("type", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("description", new m_2.a_2("description", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("createdBy", new m_2.a_2("createdBy", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("creatorId", new m_2.a_2("creatorId", "TEXT", false, 0, null, 1));
        _columnsTaskEntity.put("updateBy", new m_2.a_2("updateBy", "TEXT", false, 0, null, 1));
        final HashSet<m_2.c_2> _foreignKeysTaskEntity = new HashSet<m_2.c_2>(0);
        final HashSet<m_2.d_2> _indicesTaskEntity = new HashSet<m_2.d_2>(0);
        final m_2 _infoTaskEntity = new m_2("TaskEntity", _columnsTaskEntity, _foreignKeysTaskEntity, _indicesTaskEntity);
        final m_2 _existingTaskEntity = m_2.a(_db, "TaskEntity");
        if (!_infoTaskEntity.equals(_existingTaskEntity)) {
          return new e0_2.c_2(false, "TaskEntity(com.pelberen.sdk.models.entities.TaskEntity).\n"
                  + " Expected:\n" + _infoTaskEntity + "\n"
                  + " Found:\n" + _existingTaskEntity);
        }
        // Reached only when all three tables match.
        return new e0_2.c_2(true, null);
      }
    }, "57f991e12ca578e4618d87b7c90410fc", "63c4fe8fb8779072e0d3649d87fd7c18");
    final m6.d_2.b_2 _sqliteConfig = m6.d_2.b_2.a(config.a)
        .d(config.b)
        .c(_openCallback)
        .b();
    final m6.d_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has only plain tables, with no shadow tables or
    // views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the created tables for change notifications to cover them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PoiExtendedData","GeofenceExtendedData","TaskEntity");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs as a blocking operation off the main thread.
    super.assertNotMainThread();
    final m6.c_2 _db = super.getOpenHelper().u2();
    // All three deletes share one transaction, so either every table is emptied or none is.
    try {
      super.beginTransaction();
      _db.I("DELETE FROM `PoiExtendedData`");
      _db.I("DELETE FROM `GeofenceExtendedData`");
      _db.I("DELETE FROM `TaskEntity`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends before the checkpoint and VACUUM. They sit in finally, so they still
      // run when a delete throws.
      super.endTransaction();
      _db.x2("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction.
      if (!_db.v()) {
        _db.I("VACUUM");
      }
    }
  }

  @Override
  public List<h6.b_2> getAutoMigrations(
      Map<Class<? extends h6.a_2>, h6.a_2> autoMigrationSpecs) {
    // Steps go from version 2 up to 6 in ascending order. The autoMigrationSpecs argument is not
    // read.
    final List<h6.b_2> _autoMigrations = new ArrayList<h6.b_2>();
    _autoMigrations.add(new Migration2To3());
    _autoMigrations.add(new Migration3To4());
    _autoMigrations.add(new Migration4To5());
    _autoMigrations.add(new Migration5To6());
    return _autoMigrations;
  }

  @Override
  public Set<Class<? extends h6.a_2>> getRequiredAutoMigrationSpecs() {
    // Always empty, matching the migrations above, which are built without any spec.
    final Set<Class<? extends h6.a_2>> _autoMigrationSpecs = new HashSet<Class<? extends h6.a_2>>();
    return _autoMigrationSpecs;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface maps to the converter list of the class that the matching getter below
    // instantiates: GeofenceExtendedDaoImpl, PoiExtendedDataDao and TaskEntityDao2. Changing the
    // class in a getter means changing it here too.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(GeofenceExtendedDao.class, GeofenceExtendedDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PoiExtendedDao.class, PoiExtendedDataDao.emptyClassList());
    _typeConvertersMap.put(TaskEntityDao.class, TaskEntityDao2.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public GeofenceExtendedDao getGeofenceExtendedDao() {
    // Double-checked lazy creation gives at most one DAO per database. The field is volatile, so a
    // thread taking this unlocked fast path sees a fully built instance.
    if (_geofenceExtendedDao != null) {
      return _geofenceExtendedDao;
    } else {
      // All three getters lock on this same object, so creating one DAO briefly blocks the others'
      // first creation.
      synchronized(this) {
        if(_geofenceExtendedDao == null) {
          _geofenceExtendedDao = new GeofenceExtendedDaoImpl(this);
        }
        return _geofenceExtendedDao;
      }
    }
  }

  @Override
  public PoiExtendedDao getPoiExtendedDao() {
    if (_poiExtendedDao != null) {
      return _poiExtendedDao;
    } else {
      // Same pattern as getGeofenceExtendedDao.
      synchronized(this) {
        if(_poiExtendedDao == null) {
          _poiExtendedDao = new PoiExtendedDataDao(this);
        }
        return _poiExtendedDao;
      }
    }
  }

  @Override
  public TaskEntityDao getTaskEntityDao() {
    if (_taskEntityDao != null) {
      return _taskEntityDao;
    } else {
      // Same pattern as getGeofenceExtendedDao.
      synchronized(this) {
        if(_taskEntityDao == null) {
          _taskEntityDao = new TaskEntityDao2(this);
        }
        return _taskEntityDao;
      }
    }
  }
}
