/*
 * Room database implementation for a single Contact table at schema version 13. createOpenHelper
 * builds a RoomOpenHelper delegate that creates, drops and validates the table and forwards
 * lifecycle events to registered callbacks. That delegate is handed to the SQLite factory from the
 * configuration. onOpen stores the handle and starts the invalidation tracker, which watches only
 * Contact. Auto migrations cover the steps from 10 to 12, and the DAO is built lazily under a lock
 * the first time it is requested.
 */
package com.pelberen.sdk.services.contactsService;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;

import app.contacts.ContactDaoImpl;
import app.contacts.ContactRepository;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("all")
public final class ContactDbHelper_Impl extends ContactDbHelper {
  /**
   * Volatile so that the unlocked first check in getContactDao sees a DAO that another thread has
   * fully published; it stays null until the first call.
   */
  private volatile ContactRepository _contactDao;

  @Override
  public void clearAllTables() {
    // Runs before any data is touched, so a call on the main thread fails without deleting
    // anything.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete goes through Room's own transaction methods rather than the raw handle, so Room
      // can record the change to Contact when the transaction ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Contact`");
      super.setTransactionSuccessful();
    } finally {
      // Sits in finally so that a failed delete still closes the transaction; if
      // setTransactionSuccessful never ran, the delete is rolled back.
      super.endTransaction();
      // A full WAL checkpoint writes the logged pages into the main file before VACUUM; the cursor
      // is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so a clearAllTables call nested in an outer
      // transaction deletes the rows but leaves the file size as it is.
      if (!_db.inTransaction()) {
        // Runs only when _db.inTransaction() returns false.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist, so both maps are empty and Contact is the only
    // tracked table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Contact");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // RoomOpenHelper compares version 13 with the stored user version to decide whether to create
    // the schema, migrate it or rebuild it destructively.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // isTeamLeader is the only column with a default, which matches ContactMigration10To11
        // adding it with DEFAULT 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Contact` (`id` TEXT NOT NULL, `displayName` TEXT, `mapSupport` INTEGER NOT NULL, `type` INTEGER, `mutePtt` INTEGER NOT NULL, `muteChat` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `role` TEXT, `department` TEXT, `shortCode` TEXT, `info` TEXT, `phone` TEXT, `email` TEXT, `enabledPttLocking` INTEGER NOT NULL, `color` TEXT, `isPinned` INTEGER NOT NULL, `pushToAction` TEXT, `permission` TEXT, `pttTime` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `location` TEXT, `groupOnlyBroadcast` INTEGER NOT NULL, `isGroupAdmin` INTEGER NOT NULL, `isTeamLeader` INTEGER NOT NULL DEFAULT 0, `userTypeId` TEXT, `communicationType` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Row 42 of room_master_table stores the schema identity hash, which Room checks on open
        // to detect a schema change made without a version bump.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa9f65fd2910231fb1aa36662e049ec3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Contact`");
        // The callback list is read into a local once, so the null check and the loop see the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the handle and initialises the tracker on it before any callback runs, so a
        // callback that queries finds the database ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Clears any FTS sync triggers before migrations run; onPostMigrate restores nothing
        // because this schema has no FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Expected columns, keyed by name. The arguments are the type, the not-null flag, the
        // position in the primary key (1 for id, 0 for every other column), the default value and
        // the source flag.
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(26);
        _columnsContact.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsContact.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsContact.put("mapSupport", new TableInfo.Column("mapSupport", "INTEGER", true, 0, null, 1));
        _columnsContact.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsContact.put("mutePtt", new TableInfo.Column("mutePtt", "INTEGER", true, 0, null, 1));
        _columnsContact.put("muteChat", new TableInfo.Column("muteChat", "INTEGER", true, 0, null, 1));
        _columnsContact.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, 1));
        _columnsContact.put("role", new TableInfo.Column("role", "TEXT", false, 0, null, 1));
        _columnsContact.put("department", new TableInfo.Column("department", "TEXT", false, 0, null, 1));
        _columnsContact.put("shortCode", new TableInfo.Column("shortCode", "TEXT", false, 0, null, 1));
        _columnsContact.put("info", new TableInfo.Column("info", "TEXT", false, 0, null, 1));
        _columnsContact.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsContact.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsContact.put("enabledPttLocking", new TableInfo.Column("enabledPttLocking", "INTEGER", true, 0, null, 1));
        _columnsContact.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
        _columnsContact.put("isPinned", new TableInfo.Column("isPinned", "INTEGER", true, 0, null, 1));
        _columnsContact.put("pushToAction", new TableInfo.Column("pushToAction", "TEXT", false, 0, null, 1));
        _columnsContact.put("permission", new TableInfo.Column("permission", "TEXT", false, 0, null, 1));
        _columnsContact.put("pttTime", new TableInfo.Column("pttTime", "INTEGER", true, 0, null, 1));
        _columnsContact.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, 1));
        _columnsContact.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
        _columnsContact.put("groupOnlyBroadcast", new TableInfo.Column("groupOnlyBroadcast", "INTEGER", true, 0, null, 1));
        _columnsContact.put("isGroupAdmin", new TableInfo.Column("isGroupAdmin", "INTEGER", true, 0, null, 1));
        // The only column with an expected default, "0", which mirrors DEFAULT 0 in the create
        // statement.
        _columnsContact.put("isTeamLeader", new TableInfo.Column("isTeamLeader", "INTEGER", true, 0, "0", 1));
        _columnsContact.put("userTypeId", new TableInfo.Column("userTypeId", "TEXT", false, 0, null, 1));
        _columnsContact.put("communicationType", new TableInfo.Column("communicationType", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContact = new TableInfo("Contact", _columnsContact, _foreignKeysContact, _indicesContact);
        // Reads the live table's columns, foreign keys and indices for comparison against the
        // expected description built above.
        final TableInfo _existingContact = TableInfo.read(db, "Contact");
        if (!_infoContact.equals(_existingContact)) {
          // The message includes both descriptions, so a failed open shows which column differs.
          return new RoomOpenHelper.ValidationResult(false, "Contact(com.pelberen.sdk.models.contacts.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fa9f65fd2910231fb1aa36662e049ec3", "c08961b7e92501e907cfe1d5ac3f7d83");
    // The SQLite implementation comes from the factory in the configuration; the callback is how
    // Room's create, upgrade and open steps reach the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns only the steps from 10 to 11 and from 11 to 12. The autoMigrationSpecs map is not
    // consulted because neither migration takes a spec.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    _autoMigrations.add(new ContactMigration10To11());
    _autoMigrations.add(new ContactMigration11To12());
    return _autoMigrations;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Empty, which is consistent with getAutoMigrations building its migrations without specs.
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO type to the converters its implementation declares, so Room can check that they
    // were supplied when the database was built.
    _typeConvertersMap.put(ContactRepository.class, ContactDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ContactRepository getContactDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each creating one.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDaoImpl(this);
        }
        return _contactDao;
      }
    }
  }
}
