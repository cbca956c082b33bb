/*
 * Defines the SQLite database behind the event collector: one EventCollectorData table with a
 * unique index on timestamp and event type, plus Room's room_master_table. createOpenHelper wires
 * a RoomOpenHelper delegate that creates, drops, opens and validates the schema at version 3, then
 * hands it to the configured SQLite helper factory. The invalidation tracker watches only
 * EventCollectorData, and clearAllTables empties it inside a transaction. getEventDao lazily
 * builds one shared DAO bound to this database.
 */
package com.pelberen.sdk.services.eventCollecting.eventCollectorDb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;

import eventcollector.EventCollectorDao;
import eventcollector.EventCollectorDaoImpl;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventCollectorDbHelper_Impl extends EventCollectorDbHelper {
  /**
   * Volatile so that the unlocked null check in getEventDao sees a DAO that another thread has
   * fully built; the field is only written while holding the lock on this object.
   */
  private volatile EventCollectorDao eventCollectorDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 is the schema version RoomOpenHelper compares with the file on disk. The first hash
    // string passed at the end is the same value that createAllTables writes into
    // room_master_table, and Room checks it on open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `EventCollectorData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `eventCollectorReason` TEXT, `eventCollectorType` TEXT, `userId` TEXT, `orgId` TEXT, `userName` TEXT, `appVersion` TEXT, `networkType` TEXT, `deviceInfo` TEXT, `osVersion` TEXT, `timestamp` INTEGER, `destinationId` TEXT, `destinationName` TEXT, `stackTrace` TEXT, `freeText` TEXT, `lon` REAL, `lat` REAL)");
        // A second row with the same timestamp and eventCollectorType breaks this index. For
        // example, two rows of one type at timestamp 1000 cannot both be stored. SQLite counts
        // NULLs as distinct, so rows with a null timestamp or type are not blocked.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_EventCollectorData_timestamp_eventCollectorType` ON `EventCollectorData` (`timestamp`, `eventCollectorType`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash always lives in row 42, and INSERT OR REPLACE keeps that a single row when this
        // runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a467901323be5257acb11bf325964042')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the data table is dropped here. Listeners are told of the destructive migration
        // afterwards so they can react to the lost rows.
        db.execSQL("DROP TABLE IF EXISTS `EventCollectorData`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // Registered callbacks run in list order; a null list means none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The open database is stored on the base class before the tracker is set up and before
        // user callbacks run, so both can query through it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Compares the schema expected by the entity with the table found on disk.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives name, type affinity, a not-null flag (false for all columns here) and
        // a primary-key position (1 only for id, 0 otherwise), then no default value.
        final HashMap<String, TableInfo.Column> _columnsEventCollectorData = new HashMap<String, TableInfo.Column>(17);
        _columnsEventCollectorData.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsEventCollectorData.put("eventCollectorReason", new TableInfo.Column("eventCollectorReason", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("eventCollectorType", new TableInfo.Column("eventCollectorType", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("orgId", new TableInfo.Column("orgId", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("appVersion", new TableInfo.Column("appVersion", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("networkType", new TableInfo.Column("networkType", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("deviceInfo", new TableInfo.Column("deviceInfo", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("osVersion", new TableInfo.Column("osVersion", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, 1));
        _columnsEventCollectorData.put("destinationId", new TableInfo.Column("destinationId", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("destinationName", new TableInfo.Column("destinationName", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("stackTrace", new TableInfo.Column("stackTrace", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("freeText", new TableInfo.Column("freeText", "TEXT", false, 0, null, 1));
        _columnsEventCollectorData.put("lon", new TableInfo.Column("lon", "REAL", false, 0, null, 1));
        _columnsEventCollectorData.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventCollectorData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventCollectorData = new HashSet<TableInfo.Index>(1);
        _indicesEventCollectorData.add(new TableInfo.Index("index_EventCollectorData_timestamp_eventCollectorType", true, Arrays.asList("timestamp", "eventCollectorType"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoEventCollectorData = new TableInfo("EventCollectorData", _columnsEventCollectorData, _foreignKeysEventCollectorData, _indicesEventCollectorData);
        // TableInfo.read inspects the table as it exists in the file. Any difference in columns,
        // types, primary key or the unique index makes the result invalid. Its message then prints
        // both the expected and the found form, and Room fails the open with it.
        final TableInfo _existingEventCollectorData = TableInfo.read(db, "EventCollectorData");
        if (!_infoEventCollectorData.equals(_existingEventCollectorData)) {
          return new RoomOpenHelper.ValidationResult(false, "EventCollectorData(com.pelberen.sdk.models.eventCollecting.EventCollectorData).\n"
                  + " Expected:\n" + _infoEventCollectorData + "\n"
                  + " Found:\n" + _existingEventCollectorData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a467901323be5257acb11bf325964042", "686dc955ee520a5d1ecd9aa22f981270");
    // The database file name comes from the configuration, and the factory builds the real helper
    // around this callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only EventCollectorData is tracked; there are no shadow or view tables to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EventCollectorData");
  }

  @Override
  public void clearAllTables() {
    // Calls on the main thread are rejected, because DELETE and VACUUM can block for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through the base class rather than _db so that Room's invalidation
      // tracking sees the change.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `EventCollectorData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction has ended, a full WAL checkpoint moves the write-ahead log into the
      // main file. VACUUM then reclaims free pages, but only when no outer transaction is open,
      // since SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Records which type converters the DAO declares it needs, keyed by the DAO class.
    _typeConvertersMap.put(EventCollectorDao.class, EventCollectorDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations exist, so both methods return empty collections
    // and version changes depend on migrations configured elsewhere.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public EventCollectorDao getEventDao() {
    // Double-checked locking: once the DAO is built, calls return it without locking. The second
    // check inside the lock stops two racing threads from each building a DAO.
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
