package com.pelberen.sdk.services.teamService;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelberen.sdk.models.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of TeamDbHelper, which this build's annotation processing does not generate: one table,
 * teams_table, with the Team fields (lists as JSON text) and a saved flag that marks the current team.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class TeamDbHelper_Impl extends TeamDbHelper {
  private static final String HASH = "5b1c0f0e7d2a4c6f9e8d7c6b5a493827";
  private volatile TeamDao dao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `teams_table` (`id` TEXT NOT NULL, `availableTaskStatuses` TEXT, `createdAt` TEXT, `name` TEXT, `organizationId` TEXT, `teamContacts` TEXT, `teamMembers` TEXT, `updatedAt` TEXT, `saved` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `teams_table`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, HASH, HASH);
    return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name).callback(callback).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "teams_table");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `teams_table`");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    HashMap<Class<?>, List<Class<?>>> converters = new HashMap<>();
    converters.put(TeamDao.class, Collections.<Class<?>>emptyList());
    return converters;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specs) {
    return new ArrayList<>();
  }

  @Override
  public TeamDao getDao() {
    if (dao == null) {
      synchronized (this) {
        if (dao == null) dao = new Dao();
      }
    }
    return dao;
  }

  private final class Dao implements TeamDao {
    private final TeamConverter converter = new TeamConverter();

    private SupportSQLiteDatabase db() {
      return getOpenHelper().getWritableDatabase();
    }

    private ContentValues values(Team team) {
      ContentValues values = new ContentValues();
      values.put("id", team.getId());
      values.put("availableTaskStatuses", team.getAvailableTaskStatuses() == null ? null : new com.google.gson.Gson().toJson(team.getAvailableTaskStatuses()));
      values.put("createdAt", team.getCreatedAt());
      values.put("name", team.getName());
      values.put("organizationId", team.getOrganizationId());
      values.put("teamContacts", team.getTeamContacts() == null ? null : converter.contactsToJson(team.getTeamContacts()));
      values.put("teamMembers", team.getTeamMembers() == null ? null : new com.google.gson.Gson().toJson(team.getTeamMembers()));
      values.put("updatedAt", team.getUpdatedAt());
      return values;
    }

    @Override
    public Team getTeam() {
      try (Cursor c = db().query("SELECT * FROM teams_table where saved=1 LIMIT 1")) {
        if (!c.moveToFirst()) return null;
        Team team = new Team();
        team.setId(c.getString(c.getColumnIndexOrThrow("id")));
        String statuses = c.getString(c.getColumnIndexOrThrow("availableTaskStatuses"));
        team.setAvailableTaskStatuses(statuses == null ? null : converter.stringToList(statuses));
        team.setCreatedAt(c.getString(c.getColumnIndexOrThrow("createdAt")));
        team.setName(c.getString(c.getColumnIndexOrThrow("name")));
        team.setOrganizationId(c.getString(c.getColumnIndexOrThrow("organizationId")));
        String contacts = c.getString(c.getColumnIndexOrThrow("teamContacts"));
        team.setTeamContacts(contacts == null ? null : converter.stringToListContact(contacts));
        String members = c.getString(c.getColumnIndexOrThrow("teamMembers"));
        team.setTeamMembers(members == null ? null : converter.stringToList(members));
        team.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("updatedAt")));
        return team;
      }
    }

    @Override
    public void deleteAll() {
      db().execSQL("update teams_table set saved=0 where saved=1");
    }

    @Override
    public void saveCurrentTeamId(String currentTeamId) {
      db().execSQL("update teams_table set saved=1 where id=?", new Object[]{currentTeamId});
    }

    @Override
    public int update(Team item) {
      return db().update("teams_table", SQLiteDatabase.CONFLICT_ABORT, values(item), "id=?", new Object[]{item.getId()});
    }

    @Override
    public void updateAll(List items) {
      for (Object item : items) update((Team) item);
    }

    @Override
    public int delete(Team item) {
      return db().delete("teams_table", "id=?", new Object[]{item.getId()});
    }

    @Override
    public long insert(Team item) {
      ContentValues values = values(item);
      try (Cursor c = db().query("SELECT saved FROM teams_table WHERE id=?", new Object[]{item.getId()})) {
        if (c.moveToFirst()) values.put("saved", c.getInt(0));
      }
      return db().insert("teams_table", SQLiteDatabase.CONFLICT_REPLACE, values);
    }

    @Override
    public void insertAll(List items) {
      for (Object item : items) insert((Team) item);
    }
  }
}
