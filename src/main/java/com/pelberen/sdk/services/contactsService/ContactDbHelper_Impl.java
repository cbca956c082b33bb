package com.pelberen.sdk.services.contactsService;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;

import app.contacts.ContactDaoImpl;
import app.contacts.ContactRepository;

import j6.m_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("all")
public final class ContactDbHelper_Impl extends ContactDbHelper {
  private volatile ContactRepository _contactDao;

  @Override
  public void clearAllTables() {
    // The delete, checkpoint and VACUUM below must not run on the main thread.
    super.assertNotMainThread();
    final m6.c_2 _db = super.getOpenHelper().u2();
    try {
      super.beginTransaction();
      // Rows are deleted inside the transaction, so a failure rolls them all back.
      _db.I("DELETE FROM `Contact`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction is ended before the checkpoint and VACUUM, since VACUUM cannot run inside
      // a transaction.
      super.endTransaction();
      _db.x2("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.v()) {
        // Runs only when _db.v() returns false.
        _db.I("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only Contact is tracked. There are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Contact");
  }

  @Override
  protected m6.d_2 createOpenHelper(DatabaseConfiguration config) {
    // 13 is the schema version this helper opens and migrates to.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
      @Override
      public void createAllTables(m6.c_2 db) {
        cache.key.I("CREATE TABLE IF NOT EXISTS `Contact` (`id` TEXT NOT NULL, `displayName` TEXT, `mapSupport` INTEGER NOT NULL, `type` INTEGER, `mutePtt` INTEGER NOT NULL, `muteChat` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `role` TEXT, `department` TEXT, `shortCode` TEXT, `info` TEXT, `phone` TEXT, `email` TEXT, `enabledPttLocking` INTEGER NOT NULL, `color` TEXT, `isPinned` INTEGER NOT NULL, `pushToAction` TEXT, `permission` TEXT, `pttTime` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `location` TEXT, `groupOnlyBroadcast` INTEGER NOT NULL, `isGroupAdmin` INTEGER NOT NULL, `isTeamLeader` INTEGER NOT NULL DEFAULT 0, `userTypeId` TEXT, `communicationType` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        cache.key.I("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to the RoomOpenHelper constructor below, or
        // the identity check fails on open. Change both together whenever the schema changes.
        cache.key.I("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa9f65fd2910231fb1aa36662e049ec3')");
      }

      @Override
      public void dropAllTables(m6.c_2 db) {
        // The table is dropped before callbacks are told of the destructive migration, so they see
        // the empty state.
        cache.key.I("DROP TABLE IF EXISTS `Contact`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(m6.c_2 db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(m6.c_2 db) {
        // mDatabase and the invalidation tracker are set before callbacks run, so a callback can
        // already use them.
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
      public void onPostMigrate(m6.c_2 db) {
      }

      @Override
      public void onPreMigrate(m6.c_2 db) {
        // Sync triggers are removed before any migration step runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(m6.c_2 db) {
        // Capacity 26 matches the 26 columns. Each entry must mirror the CREATE statement exactly,
        // including isTeamLeader's default "0", or validation fails.
        final HashMap<String, m_2.a_2> _columnsContact = new HashMap<String, m_2.a_2>(26);
        _columnsContact.put("id", new m_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsContact.put("displayName", new m_2.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsContact.put("mapSupport", new m_2.a_2("mapSupport", "INTEGER", true, 0, null, 1));
        _columnsContact.put("type", new m_2.a_2("type", "INTEGER", false, 0, null, 1));
        _columnsContact.put("mutePtt", new m_2.a_2("mutePtt", "INTEGER", true, 0, null, 1));
        _columnsContact.put("muteChat", new m_2.a_2("muteChat", "INTEGER", true, 0, null, 1));
        _columnsContact.put("favorite", new m_2.a_2("favorite", "INTEGER", true, 0, null, 1));
        _columnsContact.put("role", new m_2.a_2("role", "TEXT", false, 0, null, 1));
        _columnsContact.put("department", new m_2.a_2("department", "TEXT", false, 0, null, 1));
        _columnsContact.put("shortCode", new m_2.a_2("shortCode", "TEXT", false, 0, null, 1));
        _columnsContact.put("info", new m_2.a_2("info", "TEXT", false, 0, null, 1));
        _columnsContact.put("phone", new m_2.a_2("phone", "TEXT", false, 0, null, 1));
        _columnsContact.put("email", new m_2.a_2("email", "TEXT", false, 0, null, 1));
        _columnsContact.put("enabledPttLocking", new m_2.a_2("enabledPttLocking", "INTEGER", true, 0, null, 1));
        _columnsContact.put("color", new m_2.a_2("color", "TEXT", false, 0, null, 1));
        _columnsContact.put("isPinned", new m_2.a_2("isPinned", "INTEGER", true, 0, null, 1));
        _columnsContact.put("pushToAction", new m_2.a_2("pushToAction", "TEXT", false, 0, null, 1));
        _columnsContact.put("permission", new m_2.a_2("permission", "TEXT", false, 0, null, 1));
        _columnsContact.put("pttTime", new m_2.a_2("pttTime", "INTEGER", true, 0, null, 1));
        _columnsContact.put("priority", new m_2.a_2("priority", "INTEGER", true, 0, null, 1));
        _columnsContact.put("location", new m_2.a_2("location", "TEXT", false, 0, null, 1));
        _columnsContact.put("groupOnlyBroadcast", new m_2.a_2("groupOnlyBroadcast", "INTEGER", true, 0, null, 1));
        _columnsContact.put("isGroupAdmin", new m_2.a_2("isGroupAdmin", "INTEGER", true, 0, null, 1));
        _columnsContact.put("isTeamLeader", new m_2.a_2("isTeamLeader", "INTEGER", true, 0, "0", 1));
        _columnsContact.put("userTypeId", new m_2.a_2("userTypeId", "TEXT", false, 0, null, 1));
        _columnsContact.put("communicationType", new m_2.a_2("communicationType", "INTEGER", true, 0, null, 1));
        final HashSet<m_2.c_2> _foreignKeysContact = new HashSet<m_2.c_2>(0);
        final HashSet<m_2.d_2> _indicesContact = new HashSet<m_2.d_2>(0);
        final m_2 _infoContact = new m_2("Contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final m_2 _existingContact = m_2.a(db, "Contact");
        // On a mismatch the open fails, with a message that shows both the expected and the found
        // table.
        if (!_infoContact.equals(_existingContact)) {
          return new RoomOpenHelper.ValidationResult(false, "Contact(com.pelberen.sdk.models.contacts.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fa9f65fd2910231fb1aa36662e049ec3", "c08961b7e92501e907cfe1d5ac3f7d83");
    final m6.d_2.b_2 _sqliteConfig = m6.d_2.b_2.a(config.context).d(config.name).c(_openCallback).b();
    final m6.d_2 _helper = config.sqliteOpenHelperFactory.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<h6.b_2> getAutoMigrations(
      Map<Class<? extends h6.a_2>, h6.a_2> autoMigrationSpecs) {
    // Covers only the steps from 10 to 11 and from 11 to 12, in order.
    final List<h6.b_2> _autoMigrations = new ArrayList<h6.b_2>();
    _autoMigrations.add(new ContactMigration10To11());
    _autoMigrations.add(new ContactMigration11To12());
    return _autoMigrations;
  }

  @Override
  public Set<Class<? extends h6.a_2>> getRequiredAutoMigrationSpecs() {
    // Empty because neither contact migration takes a spec.
    final Set<Class<? extends h6.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends h6.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContactRepository.class, ContactDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ContactRepository getContactDao() {
    // Double-checked locking. The field is volatile, so the unlocked read sees a fully built DAO,
    // and the lock ensures only one instance is created per database.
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
