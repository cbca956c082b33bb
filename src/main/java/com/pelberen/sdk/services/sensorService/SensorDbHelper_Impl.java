/*
 * Implements the Room database for the single `Sensor` table at schema version 2, with its schema,
 * its validation and its data-access object. On open, `createOpenHelper` wires a `RoomOpenHelper`
 * delegate that creates the table, validates an existing one against the expected columns and
 * forwards lifecycle events to registered callbacks. `createInvalidationTracker` watches only
 * `Sensor`, and `clearAllTables` empties it. `getSensorDao` lazily builds one shared
 * `SensorDaoImpl` bound to this database.
 */
package com.pelberen.sdk.services.sensorService;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import sensor.SensorDaoImpl;
import sensor.SensorStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SensorDbHelper_Impl extends SensorDbHelper {
  /**
   * Volatile so the unlocked first check in getSensorDao sees a fully built instance published by
   * another thread.
   */
  private volatile SensorStore sensorDao;

  @Override
  public void clearAllTables() {
    // Room fails fast here when called on the main thread, because the delete, checkpoint and
    // VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Sensor`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction so the write-ahead log is folded into the main file first.
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No FTS shadow tables or views exist, so both maps are empty and `Sensor` is the only table
    // whose changes notify observers.
    return new InvalidationTracker(SensorDbHelper_Impl.this, _shadowTablesMap, _viewTables, "Sensor");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _configuration) {
    // The 2 is the schema version. The first hash passed after the delegate must equal the
    // identity hash that createAllTables writes into room_master_table, or opening is treated as a
    // schema mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(_configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only `id` is NOT NULL and it is the primary key; this column list must match
        // onValidateSchema exactly or validation fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Sensor` (`id` TEXT NOT NULL, `name` TEXT, `value` TEXT, `unit` TEXT, `status` TEXT, `type` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row id 42 holds the schema identity hash that RoomOpenHelper reads back and
        // compares on each open.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd26c59cdb776bfd61ddbef934ccc45c4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // After the table is dropped during a destructive migration, each registered callback is
        // told so it can react to the lost data.
        _db.execSQL("DROP TABLE IF EXISTS `Sensor`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and invalidation tracking is started before user callbacks run,
        // so any query those callbacks make is already tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before migrations run so they cannot fire against tables being
        // altered.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // In each Column, true/false is NOT NULL and the number is the primary-key position: 1 for
        // `id` and 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsSensor = new HashMap<String, TableInfo.Column>(6);
        _columnsSensor.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("unit", new TableInfo.Column("unit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSensor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSensor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSensor = new TableInfo("Sensor", _columnsSensor, _foreignKeysSensor, _indicesSensor);
        final TableInfo _existingSensor = TableInfo.read(_db, "Sensor");
        // If the table on disk differs, for example because it lacks the `type` column, equals
        // fails and a result of false is returned. The Expected/Found text then explains why the
        // open failed.
        if (! _infoSensor.equals(_existingSensor)) {
          return new RoomOpenHelper.ValidationResult(false, "Sensor(com.pelberen.sdk.models.Sensor).\n"
                  + " Expected:\n" + _infoSensor + "\n"
                  + " Found:\n" + _existingSensor);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d26c59cdb776bfd61ddbef934ccc45c4", "884a86d536d89bd563a4bb080acc1cc0");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_configuration.context)
        .name(_configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory decides the concrete SQLite helper; this code supplies only the
    // context, the file name and the callback.
    final SupportSQLiteOpenHelper _helper = _configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so an empty list is returned and version changes rely on the
    // migrations supplied elsewhere or on destructive recreation.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by the DAO interface so Room can check that every converter the DAO needs has been
    // supplied.
    _typeConvertersMap.put(SensorStore.class, SensorDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public SensorStore getSensorDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each creating one.
    if (sensorDao != null) {
      return sensorDao;
    } else {
      synchronized(this) {
        if(sensorDao == null) {
          sensorDao = new SensorDaoImpl(this);
        }
        return sensorDao;
      }
    }
  }
}
