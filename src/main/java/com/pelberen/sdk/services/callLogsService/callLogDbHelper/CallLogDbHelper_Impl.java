/*
 * Builds the Room database for call logs: it creates, checks and tracks two tables, CallLog and
 * PinnedCallLogs, and lazily hands out one DAO for each. createOpenHelper wires a
 * RoomOpenHelper.Delegate whose callbacks run on first creation, after migration and on every
 * open. Its schema check rejects a database whose tables differ from the expected layout. The
 * invalidation tracker watches the same two tables that clearAllTables empties, so both lists must
 * change together when a table is added.
 */
package com.pelberen.sdk.services.callLogsService.callLogDbHelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.calllog.CallLogDaoImpl;
import app.data.calllog.CallLogRepository;
import app.data.calllog.ContactSource;
import app.data.calllog.PinnedCallLogDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallLogDbHelper_Impl extends CallLogDbHelper {
  // Set by the first call to getCallLogDao; volatile so a reader outside the lock sees a fully
  // assigned reference.
  private volatile CallLogRepository callLogDao;

  // Uses the same lazy, volatile pattern as callLogDao and is filled by getPinnedCallLogDao.
  private volatile ContactSource pinnedCallLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 13 given to the Delegate is the schema version; RoomOpenHelper compares it with the
    // stored version to choose between create, migrate or a plain open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Only id, duration and hasAttachment reject nulls; every other CallLog column accepts
        // them, and onValidateSchema must mirror this exactly.
        db.execSQL("CREATE TABLE IF NOT EXISTS `CallLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callLogId` TEXT, `duration` INTEGER NOT NULL, `address` TEXT, `date` TEXT, `contactDisplayName` TEXT, `typeOfChatMessage` INTEGER, `chatMessage` TEXT, `affiliation` TEXT, `callLogState` INTEGER, `lastActiveSpeakerId` TEXT, `lastActiveSpeakerDisplayName` TEXT, `callLogAction` INTEGER, `hasAttachment` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `PinnedCallLogs` (`pinnedCallLogContactId` TEXT NOT NULL, PRIMARY KEY(`pinnedCallLogContactId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps a single row holding the same identity hash that
        // is passed to RoomOpenHelper below, so a later open can detect a changed schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd9072bc2bf6a4eadba6e9a7ad036a5f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Drops both tables, then tells each registered callback that a destructive migration
        // wiped the data.
        db.execSQL("DROP TABLE IF EXISTS `CallLog`");
        db.execSQL("DROP TABLE IF EXISTS `PinnedCallLogs`");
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
        // Stores the database and starts the invalidation tracker before user callbacks run, so a
        // callback's onOpen already sees a usable database and change tracking.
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
        // Removes any Room full-text-search sync triggers left after a migration.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column holds its name, type, not-null flag and primary-key position: id is INTEGER,
        // not null, at position 1, while callLogId is TEXT, nullable, at position 0, which means
        // it is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsCallLog = new HashMap<String, TableInfo.Column>(14);
        _columnsCallLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("callLogId", new TableInfo.Column("callLogId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("contactDisplayName", new TableInfo.Column("contactDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("typeOfChatMessage", new TableInfo.Column("typeOfChatMessage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("chatMessage", new TableInfo.Column("chatMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("affiliation", new TableInfo.Column("affiliation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("callLogState", new TableInfo.Column("callLogState", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("lastActiveSpeakerId", new TableInfo.Column("lastActiveSpeakerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("lastActiveSpeakerDisplayName", new TableInfo.Column("lastActiveSpeakerDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("callLogAction", new TableInfo.Column("callLogAction", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallLog.put("hasAttachment", new TableInfo.Column("hasAttachment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCallLog = new TableInfo("CallLog", _columnsCallLog, _foreignKeysCallLog, _indicesCallLog);
        // Reads the live table's columns, foreign keys and indices so they can be compared with
        // the expected layout.
        final TableInfo _existingCallLog = TableInfo.read(db, "CallLog");
        // Any difference, such as a changed type or nullability, returns a failed result with both
        // layouts, and RoomOpenHelper turns that into an error instead of opening the database.
        if (!_infoCallLog.equals(_existingCallLog)) {
          return new RoomOpenHelper.ValidationResult(false, "CallLog(com.pelberen.sdk.models.CallLog).\n"
                  + " Expected:\n" + _infoCallLog + "\n"
                  + " Found:\n" + _existingCallLog);
        }
        // PinnedCallLogs has one TEXT column that is both NOT NULL and the primary key, so each
        // contact id can be pinned at most once.
        final HashMap<String, TableInfo.Column> _columnsPinnedCallLogs = new HashMap<String, TableInfo.Column>(1);
        _columnsPinnedCallLogs.put("pinnedCallLogContactId", new TableInfo.Column("pinnedCallLogContactId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPinnedCallLogs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPinnedCallLogs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPinnedCallLogs = new TableInfo("PinnedCallLogs", _columnsPinnedCallLogs, _foreignKeysPinnedCallLogs, _indicesPinnedCallLogs);
        final TableInfo _existingPinnedCallLogs = TableInfo.read(db, "PinnedCallLogs");
        if (!_infoPinnedCallLogs.equals(_existingPinnedCallLogs)) {
          return new RoomOpenHelper.ValidationResult(false, "PinnedCallLogs(com.pelberen.sdk.models.PinnedCallLogs).\n"
                  + " Expected:\n" + _infoPinnedCallLogs + "\n"
                  + " Found:\n" + _existingPinnedCallLogs);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bd9072bc2bf6a4eadba6e9a7ad036a5f", "54d3c16d19677cbd78d36939c5451e22");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory in the configuration picks the concrete SQLite implementation; this class
    // supplies only the database name and the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to either table notify observers; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CallLog","PinnedCallLogs");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes and the VACUUM below can take a
    // long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CallLog`");
      _db.execSQL("DELETE FROM `PinnedCallLogs`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint flushes the write-ahead log and VACUUM then shrinks the file; VACUUM cannot
      // run inside a transaction, so it is skipped while an outer transaction is still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO interface to the converters its implementation lists, so Room can check that
    // every required converter was supplied.
    _typeConvertersMap.put(CallLogRepository.class, CallLogDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ContactSource.class, PinnedCallLogDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CallLogRepository getCallLogDao() {
    if (callLogDao != null) {
      return callLogDao;
    } else {
      // Double-checked locking: the unlocked check keeps repeat calls cheap, and the second check
      // inside the lock stops two threads from each creating a DAO.
      synchronized(this) {
        if(callLogDao == null) {
          callLogDao = new CallLogDaoImpl(this);
        }
        return callLogDao;
      }
    }
  }

  @Override
  public ContactSource getPinnedCallLogDao() {
    if (pinnedCallLogDao != null) {
      return pinnedCallLogDao;
    } else {
      synchronized(this) {
        if(pinnedCallLogDao == null) {
          pinnedCallLogDao = new PinnedCallLogDaoImpl(this);
        }
        return pinnedCallLogDao;
      }
    }
  }
}
