package com.pelberen.sdk.services.eventCollecting.eventCollectorDb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;

import eventcollector.EventCollectorDao;
import eventcollector.EventCollectorDaoImpl;

import j6.m_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventCollectorDbHelper_Impl extends EventCollectorDbHelper {
  private volatile EventCollectorDao eventCollectorDao;

  @Override
  protected m6.d_2 createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 3 for the database; the version stored on disk is compared with it to decide
    // whether migration is needed.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(m6.c_2 db) {
        cache.key.I("CREATE TABLE IF NOT EXISTS `EventCollectorData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `eventCollectorReason` TEXT, `eventCollectorType` TEXT, `userId` TEXT, `orgId` TEXT, `userName` TEXT, `appVersion` TEXT, `networkType` TEXT, `deviceInfo` TEXT, `osVersion` TEXT, `timestamp` INTEGER, `destinationId` TEXT, `destinationName` TEXT, `stackTrace` TEXT, `freeText` TEXT, `lon` REAL, `lat` REAL)");
        cache.key.I("CREATE UNIQUE INDEX IF NOT EXISTS `index_EventCollectorData_timestamp_eventCollectorType` ON `EventCollectorData` (`timestamp`, `eventCollectorType`)");
        cache.key.I("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        cache.key.I("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a467901323be5257acb11bf325964042')");
      }

      @Override
      public void dropAllTables(m6.c_2 db) {
        cache.key.I("DROP TABLE IF EXISTS `EventCollectorData`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(m6.c_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(m6.c_2 db) {
        // The database is assigned before the invalidation tracker and callbacks run, so they can
        // already use it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(m6.c_2 db) {
        // FTS sync triggers are dropped before migrating so they cannot fire on half-migrated
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(m6.c_2 db) {
      }

      // Compares the schema expected by the entity with the table found on disk.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(m6.c_2 db) {
        // Sized for the 17 columns of the CREATE TABLE statement.
        final HashMap<String, m_2.a_2> _columnsEventCollectorData = new HashMap<String, m_2.a_2>(17);
        _columnsEventCollectorData.put("id", new m_2.a_2("id", "INTEGER", false, 1, null, 1));
        _columnsEventCollectorData.put("eventCollectorReason", new m_2.a_2("eventCollectorReason", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("eventCollectorType", new m_2.a_2("eventCollectorType", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("userId", new m_2.a_2("userId", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("orgId", new m_2.a_2("orgId", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("userName", new m_2.a_2("userName", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("appVersion", new m_2.a_2("appVersion", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("networkType", new m_2.a_2("networkType", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("deviceInfo", new m_2.a_2("deviceInfo", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("osVersion", new m_2.a_2("osVersion", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("timestamp", new m_2.a_2("timestamp", "INTEGER", false, 0, null, 1));
        _columnsEventCollectorData.put("destinationId", new m_2.a_2("destinationId", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("destinationName", new m_2.a_2("destinationName", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("stackTrace", new m_2.a_2("stackTrace", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("freeText", new m_2.a_2("freeText", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("lon", new m_2.a_2("lon", "REAL", false, 0, null, 1));
        _columnsEventCollectorData.put("lat", new m_2.a_2("lat", "REAL", false, 0, null, 1));
        final HashSet<m_2.c_2> _foreignKeysEventCollectorData = new HashSet<m_2.c_2>(0);
        final HashSet<m_2.d_2> _indicesEventCollectorData = new HashSet<m_2.d_2>(1);
        // Must mirror the CREATE UNIQUE INDEX: two rows with the same timestamp and
        // eventCollectorType cannot both be stored.
        _indicesEventCollectorData.add(new m_2.d_2("index_EventCollectorData_timestamp_eventCollectorType", true, Arrays.asList("timestamp", "eventCollectorType"), Arrays.asList("ASC", "ASC")));
        final m_2 _infoEventCollectorData = new m_2("EventCollectorData", _columnsEventCollectorData, _foreignKeysEventCollectorData, _indicesEventCollectorData);
        final m_2 _existingEventCollectorData = m_2.a(db, "EventCollectorData");
        // Any difference in columns, types or the unique index makes the open fail with both
        // layouts in the message, so entity changes need a version bump and migration.
        if (!_infoEventCollectorData.equals(_existingEventCollectorData)) {
          return new RoomOpenHelper.ValidationResult(false, "EventCollectorData(com.pelberen.sdk.models.eventCollecting.EventCollectorData).\n"
                  + " Expected:\n" + _infoEventCollectorData + "\n"
                  + " Found:\n" + _existingEventCollectorData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a467901323be5257acb11bf325964042", "686dc955ee520a5d1ecd9aa22f981270");
    final m6.d_2.b_2 _sqliteConfig = m6.d_2.b_2.a(configuration.context)
            .d(configuration.name)
            .c(_openCallback)
            .b();
    final m6.d_2 _helper = configuration.sqliteOpenHelperFactory.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // EventCollectorData is the only observed table; there are no FTS shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EventCollectorData");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    final m6.c_2 _db = super.getOpenHelper().u2();
    try {
      super.beginTransaction();
      // If the DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // delete back.
      _db.I("DELETE FROM `EventCollectorData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction has ended so pages freed by the DELETE are
      // written back from the WAL file.
      _db.x2("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.v()) {
        // SQLite rejects VACUUM inside an open transaction, hence it is guarded and placed after
        // endTransaction.
        _db.I("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventCollectorDao.class, EventCollectorDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends h6.a_2>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends h6.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends h6.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<h6.b_2> getAutoMigrations(
      Map<Class<? extends h6.a_2>, h6.a_2> autoMigrationSpecs) {
    // No automatic migrations exist, so schema upgrades rely on the migrations in the
    // configuration.
    return new ArrayList<h6.b_2>();
  }

  @Override
  public EventCollectorDao getEventDao() {
    // Double-checked locking: the volatile field lets later callers skip the lock, and the second
    // null check keeps a single DAO per database.
    if (eventCollectorDao != null) {
      return eventCollectorDao;
    } else {
      synchronized(this) {
        if(eventCollectorDao == null) {
          eventCollectorDao = new EventCollectorDaoImpl(this);
        }
        return eventCollectorDao;
      }
    }
  }
}
