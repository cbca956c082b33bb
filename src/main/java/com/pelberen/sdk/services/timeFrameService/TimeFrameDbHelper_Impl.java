/*
 * Opens and validates the SQLite database behind the time-frame table and hands out its DAO.
 * createOpenHelper wires a Room open-helper delegate at schema version 1. On first creation the
 * delegate builds the table and records the identity hash. When the database is opened it checks
 * the live table against the expected column list, then onOpen stores the database and starts
 * invalidation tracking. timeFrameDao lazily builds one TimeFrameDaoImpl bound to this database,
 * and clearAllTables empties the table and then compacts the file.
 */
package com.pelberen.sdk.services.timeFrameService;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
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

@SuppressWarnings("unchecked")
public final class TimeFrameDbHelper_Impl extends TimeFrameDbHelper {
  /**
   * volatile so that a DAO published by one thread is seen fully built by other threads without
   * locking.
   */
  private volatile TimeFrameDao _timeFrameDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is the schema version; it has to change together with the table definition and
    // any migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags here must agree with the expected columns in
        // onValidateSchema, or every open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `TimeFrame` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `fromDay` INTEGER, `toDay` INTEGER, `selectedDays` TEXT, `selectedDaysId` INTEGER, `fromHour` INTEGER NOT NULL, `toHour` INTEGER NOT NULL, `fromMinute` INTEGER NOT NULL, `toMinute` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same identity hash that is passed to RoomOpenHelper below; the two are
        // compared on open to detect a schema mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f22382ebcee05488b0c76bd57d02c9e2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // The table is dropped first, then each callback is told about the destructive migration
        // so it can react after the data is gone.
        db.execSQL("DROP TABLE IF EXISTS `TimeFrame`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Kept before the invalidation tracker starts and the callbacks run, so the open database
        // is already in place for them.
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
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsTimeFrame = new HashMap<String, TableInfo.Column>(11);
        // Arguments are name, SQL type, not-null, primary-key position, default and creation
        // source. Only id has key position 1, and fromDay, toDay, selectedDays and selectedDaysId
        // are the nullable ones, matching the DAO's null-aware binding.
        _columnsTimeFrame.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTimeFrame.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsTimeFrame.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, 1));
        _columnsTimeFrame.put("fromDay", new TableInfo.Column("fromDay", "INTEGER", false, 0, null, 1));
        _columnsTimeFrame.put("toDay", new TableInfo.Column("toDay", "INTEGER", false, 0, null, 1));
        _columnsTimeFrame.put("selectedDays", new TableInfo.Column("selectedDays", "TEXT", false, 0, null, 1));
        _columnsTimeFrame.put("selectedDaysId", new TableInfo.Column("selectedDaysId", "INTEGER", false, 0, null, 1));
        _columnsTimeFrame.put("fromHour", new TableInfo.Column("fromHour", "INTEGER", true, 0, null, 1));
        _columnsTimeFrame.put("toHour", new TableInfo.Column("toHour", "INTEGER", true, 0, null, 1));
        _columnsTimeFrame.put("fromMinute", new TableInfo.Column("fromMinute", "INTEGER", true, 0, null, 1));
        _columnsTimeFrame.put("toMinute", new TableInfo.Column("toMinute", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimeFrame = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimeFrame = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimeFrame = new TableInfo("TimeFrame", _columnsTimeFrame, _foreignKeysTimeFrame, _indicesTimeFrame);
        final TableInfo _existingTimeFrame = TableInfo.read(db, "TimeFrame");
        // Any difference in columns, keys or indices yields a failed result whose message shows
        // what was expected and what was found, and Room then refuses to open the database.
        if (! _infoTimeFrame.equals(_existingTimeFrame)) {
          return new RoomOpenHelper.ValidationResult(false, "TimeFrame(com.pelberen.sdk.models.TimeFrame).\n"
                  + " Expected:\n" + _infoTimeFrame + "\n"
                  + " Found:\n" + _existingTimeFrame);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f22382ebcee05488b0c76bd57d02c9e2", "f98994879dcd8fb79339867bd61a8eec");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only TimeFrame is watched for changes; no shadow tables or views are involved.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "TimeFrame");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `TimeFrame`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends, so deleted pages are written
      // back and the file can shrink. VACUUM is skipped while an outer transaction is still open,
      // since SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO asks for no converters, so the map holds one entry whose list is empty.
    _typeConvertersMap.put(TimeFrameDao.class, TimeFrameDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * This method and getAutoMigrations both return empty collections, so no automatic migration
   * steps are registered.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public TimeFrameDao timeFrameDao() {
    // Double-checked: the unlocked read serves the common case, and the second check under the
    // lock stops two threads from each building a DAO.
    if (_timeFrameDao != null) {
      return _timeFrameDao;
    } else {
      synchronized(this) {
        if(_timeFrameDao == null) {
          _timeFrameDao = new TimeFrameDaoImpl(this);
        }
        return _timeFrameDao;
      }
    }
  }
}
