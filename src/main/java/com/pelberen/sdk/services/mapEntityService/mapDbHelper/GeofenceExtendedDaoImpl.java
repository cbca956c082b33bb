/*
 * Stores, changes, removes and reads GeofenceExtendedData records in the SQLite table of the same
 * name through Room. The constructor builds an insert adapter, a delete adapter, an update adapter
 * and one shared delete-everything statement, all bound to the RoomDatabase it is given. Each
 * write method runs its statement inside its own transaction. deleteByIds compiles a fresh
 * statement on every call, and getAll rebuilds one object per row by column name. Nested areas,
 * contact lists and alert styles go to text through one MapEntityConverters instance, the edit
 * permission through two private switches, and flags as 1 or 0, so the encodings in bind and in
 * getAll must stay paired.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelberen.sdk.models.entities.GeofenceExtendedData;
import com.pelberen.sdk.models.entities.poi.PoiExtendedData;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for GeofenceExtendedData whose methods all block on the calling thread. Each write
 * wraps its work in beginTransaction and endTransaction, so it joins an outer transaction when the
 * caller already holds one, and commits on its own otherwise.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GeofenceExtendedDaoImpl implements GeofenceExtendedDao {
  // Database that every adapter and statement below is bound to; it also provides the transaction
  // calls and the suspending-transaction guard used by each method.
  private final RoomDatabase __db;

  // Writes whole rows with INSERT OR REPLACE, so a conflicting row is replaced instead of the
  // insert failing.
  private final EntityInsertionAdapter<GeofenceExtendedData> __insertionAdapterOfGeofenceExtendedData;

  // Removes a row by its id alone; no other field of the passed object affects which row is
  // deleted.
  private final EntityDeletionOrUpdateAdapter<GeofenceExtendedData> __deletionAdapterOfGeofenceExtendedData;

  // Rewrites every column of the row whose id matches the passed object; it is used by both update
  // and updateAll.
  private final EntityDeletionOrUpdateAdapter<GeofenceExtendedData> __updateAdapterOfGeofenceExtendedData;

  // A single reusable statement for deleteAll; each use must pair acquire with release so later
  // calls can reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // One converter instance shared by both bind methods and by getAll, so the text written for
  // area, contacts and alert styles is parsed back by the same object.
  private final MapEntityConverters __mapEntityConverters = new MapEntityConverters();

  // Only builds the adapters and statements; no SQL runs until one of the DAO methods is called.
  public GeofenceExtendedDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGeofenceExtendedData = new EntityInsertionAdapter<GeofenceExtendedData>(__db) {
      @Override
      protected String createQuery() {
        // The column order in this list sets placeholder positions 1 to 26, which bind must follow
        // exactly; a row that violates a uniqueness constraint is deleted and the new one written
        // in its place.
        return "INSERT OR REPLACE INTO `GeofenceExtendedData` (`area`,`proximity`,`active`,`dynamicGroup`,`affectedContacts`,`alertedContacts`,`receivers`,`alertOnEnter`,`alertOnLeave`,`alertOnEnterStyle`,`alertOnLeaveStyle`,`alarm`,`editable`,`organizationId`,`severity`,`color`,`locationText`,`id`,`type`,`displayName`,`description`,`createdBy`,`creatorId`,`updateBy`,`creationTimestamp`,`updateTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 26 placeholders in column order: nullable text binds SQL NULL when absent, flags
      // bind 1 or 0, and numbers bind as longs; for example active true with proximity 50 binds 1
      // at position 3 and 50 at position 2.
      @Override
      protected void bind(SupportSQLiteStatement stmt, GeofenceExtendedData value) {
        final String _tmp;
        // A null area skips the converter entirely; a non-null area whose converted text is null
        // still ends up as NULL below.
        if (value.getArea() == null) {
          _tmp = null;
        } else {
          _tmp = __mapEntityConverters.areaToString(value.getArea());
        }
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // Proximity has no null branch and is always written as a number.
        stmt.bindLong(2, value.getProximity());
        final int _tmp_1;
        // Flags are stored as integers, true becoming 1 and false 0; getAll turns any non-zero
        // value back into true.
        _tmp_1 = value.getActive() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getDynamicGroup() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final String _tmp_3;
        // The contact list goes to the converter even when it is null, so the converter alone
        // decides whether the column gets text or NULL; the same holds for alerted contacts and
        // receivers.
        _tmp_3 = __mapEntityConverters.contactsToString(value.getAffectedContacts());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __mapEntityConverters.contactsToString(value.getAlertedContacts());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = __mapEntityConverters.contactsToString(value.getReceivers());
        if (_tmp_5 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_5);
        }
        final int _tmp_6;
        _tmp_6 = value.getAlertOnEnter() ? 1 : 0;
        stmt.bindLong(8, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getAlertOnLeave() ? 1 : 0;
        stmt.bindLong(9, _tmp_7);
        final String _tmp_8;
        // Enter and leave alert styles use the same converter, so both columns share one text
        // format.
        _tmp_8 = __mapEntityConverters.alertStyleToString(value.getAlertOnEnterStyle());
        if (_tmp_8 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_8);
        }
        final String _tmp_9;
        _tmp_9 = __mapEntityConverters.alertStyleToString(value.getAlertOnLeaveStyle());
        if (_tmp_9 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_9);
        }
        final int _tmp_10;
        _tmp_10 = value.getAlarm() ? 1 : 0;
        stmt.bindLong(12, _tmp_10);
        // The edit permission is stored as the lowercase constant name, for example owner as the
        // text owner, and a null permission as NULL.
        if (value.getEditable() == null) {
          stmt.bindNull(13);
        } else {
          final String _tmp_11;
          _tmp_11 = __PoiExtendedData_EditPermission_enumToString(value.getEditable());
          stmt.bindString(13, _tmp_11);
        }
        if (value.getOrganizationId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getOrganizationId());
        }
        stmt.bindLong(15, value.getSeverity());
        if (value.getColor() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getColor());
        }
        if (value.getLocationText() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLocationText());
        }
        // The id is bound with no null check, unlike the columns around it; a null id makes
        // binding throw before the statement runs.
        stmt.bindString(18, value.getId());
        if (value.getType() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getType());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getDisplayName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getDescription());
        }
        if (value.getCreatedBy() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getCreatedBy());
        }
        if (value.getCreatorId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getCreatorId());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getUpdateBy());
        }
        // Both timestamps are written as 64-bit values in the last two positions.
        stmt.bindLong(25, value.getCreationTimestamp());
        stmt.bindLong(26, value.getUpdateTimestamp());
      }
    };
    this.__deletionAdapterOfGeofenceExtendedData = new EntityDeletionOrUpdateAdapter<GeofenceExtendedData>(__db) {
      @Override
      protected String createQuery() {
        // Matching uses only the id column, so deleting an object whose id has no row removes
        // nothing.
        return "DELETE FROM `GeofenceExtendedData` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, GeofenceExtendedData value) {
        // The single placeholder is the id; every other field of the object is ignored.
        stmt.bindString(1, value.getId());
      }
    };
    this.__updateAdapterOfGeofenceExtendedData = new EntityDeletionOrUpdateAdapter<GeofenceExtendedData>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation undo this statement and raise an error. The SET
        // list writes id too, but placeholder 27 in the WHERE clause takes the same id, so the row
        // keeps its key.
        return "UPDATE OR ABORT `GeofenceExtendedData` SET `area` = ?,`proximity` = ?,`active` = ?,`dynamicGroup` = ?,`affectedContacts` = ?,`alertedContacts` = ?,`receivers` = ?,`alertOnEnter` = ?,`alertOnLeave` = ?,`alertOnEnterStyle` = ?,`alertOnLeaveStyle` = ?,`alarm` = ?,`editable` = ?,`organizationId` = ?,`severity` = ?,`color` = ?,`locationText` = ?,`id` = ?,`type` = ?,`displayName` = ?,`description` = ?,`createdBy` = ?,`creatorId` = ?,`updateBy` = ?,`creationTimestamp` = ?,`updateTimestamp` = ? WHERE `id` = ?";
      }

      // Positions 1 to 26 mirror the insert adapter's bind one for one, so any column added or
      // reordered must change both methods and getAll together.
      @Override
      protected void bind(SupportSQLiteStatement stmt, GeofenceExtendedData value) {
        final String _tmp;
        if (value.getArea() == null) {
          _tmp = null;
        } else {
          _tmp = __mapEntityConverters.areaToString(value.getArea());
        }
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        stmt.bindLong(2, value.getProximity());
        final int _tmp_1;
        _tmp_1 = value.getActive() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getDynamicGroup() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final String _tmp_3;
        _tmp_3 = __mapEntityConverters.contactsToString(value.getAffectedContacts());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __mapEntityConverters.contactsToString(value.getAlertedContacts());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = __mapEntityConverters.contactsToString(value.getReceivers());
        if (_tmp_5 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_5);
        }
        final int _tmp_6;
        _tmp_6 = value.getAlertOnEnter() ? 1 : 0;
        stmt.bindLong(8, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getAlertOnLeave() ? 1 : 0;
        stmt.bindLong(9, _tmp_7);
        final String _tmp_8;
        _tmp_8 = __mapEntityConverters.alertStyleToString(value.getAlertOnEnterStyle());
        if (_tmp_8 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_8);
        }
        final String _tmp_9;
        _tmp_9 = __mapEntityConverters.alertStyleToString(value.getAlertOnLeaveStyle());
        if (_tmp_9 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_9);
        }
        final int _tmp_10;
        _tmp_10 = value.getAlarm() ? 1 : 0;
        stmt.bindLong(12, _tmp_10);
        if (value.getEditable() == null) {
          stmt.bindNull(13);
        } else {
          final String _tmp_11;
          _tmp_11 = __PoiExtendedData_EditPermission_enumToString(value.getEditable());
          stmt.bindString(13, _tmp_11);
        }
        if (value.getOrganizationId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getOrganizationId());
        }
        stmt.bindLong(15, value.getSeverity());
        if (value.getColor() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getColor());
        }
        if (value.getLocationText() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLocationText());
        }
        stmt.bindString(18, value.getId());
        if (value.getType() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getType());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getDisplayName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getDescription());
        }
        if (value.getCreatedBy() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getCreatedBy());
        }
        if (value.getCreatorId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getCreatorId());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getUpdateBy());
        }
        stmt.bindLong(25, value.getCreationTimestamp());
        stmt.bindLong(26, value.getUpdateTimestamp());
        // Position 27 fills the WHERE clause with the same id bound at 18, so an object whose id
        // matches no row updates nothing.
        stmt.bindString(27, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM GeofenceExtendedData";
        return _query;
      }
    };
  }

  @Override
  public long insert(final GeofenceExtendedData geofenceExtendedData) {
    // Room's guard that this blocking call is not made from inside a suspending transaction
    // context; it runs before any database work.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned value is the SQLite row id of the written row.
      long _result = __insertionAdapterOfGeofenceExtendedData.insertAndReturnId(geofenceExtendedData);
      // Marks the work to commit; if the insert throws first, endTransaction in the finally block
      // rolls back instead.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<? extends GeofenceExtendedData> geofenceExtendedData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items are written in one transaction, so if the third of five fails, the first two are
      // rolled back as well.
      __insertionAdapterOfGeofenceExtendedData.insert(geofenceExtendedData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final GeofenceExtendedData geofenceExtendedData) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // The handled count is 1 when a row with this id existed and 0 when none did; that count is
      // what the caller receives.
      _total +=__deletionAdapterOfGeofenceExtendedData.handle(geofenceExtendedData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in the outer finally,
    // so it returns to its owner even when execution or commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // The count of deleted rows is not used; the method returns nothing.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByIds(final List<String> ids) {
    __db.assertNotSuspendingTransaction();
    // The SQL grows with the list; three ids, for example, give DELETE FROM GeofenceExtendedData
    // WHERE id IN (?,?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM GeofenceExtendedData WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled anew on every call because the number of placeholders depends on the list size, so
    // it cannot be shared the way deleteAll's statement is.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Placeholders are numbered from 1 in list order; a null entry makes bindString throw before
    // any transaction is opened.
    for (String _item : ids) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    // All binding is finished before the transaction begins, so the transaction only spans the
    // single delete.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends GeofenceExtendedData> geofenceExtendedData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The total of updated rows is not returned; objects whose ids match no row are skipped
      // without error, while a constraint failure rolls back the whole batch.
      __updateAdapterOfGeofenceExtendedData.handleMultiple(geofenceExtendedData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final GeofenceExtendedData geofenceExtendedData) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns 1 when a row with this id was rewritten and 0 when none matched.
      _total +=__updateAdapterOfGeofenceExtendedData.handle(geofenceExtendedData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GeofenceExtendedData> getAll() {
    final String _sql = "SELECT * FROM GeofenceExtendedData";
    // A query with no bind arguments taken from Room's pool; it is released in the finally block
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly, with no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and a missing column throws
      // here before any row is read.
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfProximity = CursorUtil.getColumnIndexOrThrow(_cursor, "proximity");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfDynamicGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "dynamicGroup");
      final int _cursorIndexOfAffectedContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "affectedContacts");
      final int _cursorIndexOfAlertedContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "alertedContacts");
      final int _cursorIndexOfReceivers = CursorUtil.getColumnIndexOrThrow(_cursor, "receivers");
      final int _cursorIndexOfAlertOnEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "alertOnEnter");
      final int _cursorIndexOfAlertOnLeave = CursorUtil.getColumnIndexOrThrow(_cursor, "alertOnLeave");
      final int _cursorIndexOfAlertOnEnterStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "alertOnEnterStyle");
      final int _cursorIndexOfAlertOnLeaveStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "alertOnLeaveStyle");
      final int _cursorIndexOfAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm");
      final int _cursorIndexOfEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "editable");
      final int _cursorIndexOfOrganizationId = CursorUtil.getColumnIndexOrThrow(_cursor, "organizationId");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfLocationText = CursorUtil.getColumnIndexOrThrow(_cursor, "locationText");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfCreatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorId");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfCreationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTimestamp");
      final int _cursorIndexOfUpdateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTimestamp");
      // The list is sized to the row count up front, so adding items never needs to grow it.
      final List<GeofenceExtendedData> _result = new ArrayList<GeofenceExtendedData>(_cursor.getCount());
      // The cursor starts before the first row, so each moveToNext reaches the next row until the
      // rows run out.
      while(_cursor.moveToNext()) {
        final GeofenceExtendedData _item;
        // Each row fills a new object built with the no-argument constructor and then its setters.
        _item = new GeofenceExtendedData();
        final String _tmp;
        // SQL NULL is checked first so it stays a Java null and is never read as text.
        if (_cursor.isNull(_cursorIndexOfArea)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfArea);
        }
        final List<List<List<Double>>>  _tmp_1;
        // getAreaFromString is only called for non-NULL text, so a NULL column reads back as a null
        // area.
        if (_tmp == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = __mapEntityConverters.getAreaFromString(_tmp);
        }
        _item.setArea(_tmp_1);
        final int _tmpProximity;
        _tmpProximity = _cursor.getInt(_cursorIndexOfProximity);
        _item.setProximity(_tmpProximity);
        final Boolean _tmpActive;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfActive);
        // Any non-zero integer becomes true, so a stored 1 reads back as true and 0 as false.
        _tmpActive = _tmp_2 != 0;
        _item.setActive(_tmpActive);
        final Boolean _tmpDynamicGroup;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDynamicGroup);
        _tmpDynamicGroup = _tmp_3 != 0;
        _item.setDynamicGroup(_tmpDynamicGroup);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfAffectedContacts)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfAffectedContacts);
        }
        // The converter receives null directly when the column is NULL and decides what list, if
        // any, the object gets.
        _item.setAffectedContacts(__mapEntityConverters.contactsStringToList(_tmp_4));
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfAlertedContacts)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfAlertedContacts);
        }
        _item.setAlertedContacts(__mapEntityConverters.contactsStringToList(_tmp_5));
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfReceivers)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfReceivers);
        }
        _item.setReceivers(__mapEntityConverters.contactsStringToList(_tmp_6));
        final Boolean _tmpAlertOnEnter;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfAlertOnEnter);
        _tmpAlertOnEnter = _tmp_7 != 0;
        _item.setAlertOnEnter(_tmpAlertOnEnter);
        final Boolean _tmpAlertOnLeave;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfAlertOnLeave);
        _tmpAlertOnLeave = _tmp_8 != 0;
        _item.setAlertOnLeave(_tmpAlertOnLeave);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfAlertOnEnterStyle)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfAlertOnEnterStyle);
        }
        // parseAlertStyle is given the raw text or null, the inverse of alertStyleToString used in
        // bind.
        _item.setAlertOnEnterStyle(__mapEntityConverters.parseAlertStyle(_tmp_9));
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfAlertOnLeaveStyle)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfAlertOnLeaveStyle);
        }
        _item.setAlertOnLeaveStyle(__mapEntityConverters.parseAlertStyle(_tmp_10));
        final Boolean _tmpAlarm;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfAlarm);
        _tmpAlarm = _tmp_11 != 0;
        _item.setAlarm(_tmpAlarm);
        final PoiExtendedData.EditPermission _tmpEditable;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfEditable)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfEditable);
        }
        // NULL stays a null permission; any other text goes to the switch, which throws on an
        // unknown value and stops the whole read, with the cursor still closed in finally.
        if (_tmp_12 == null) {
          _tmpEditable = null;
        } else {
          _tmpEditable = __PoiExtendedData_EditPermission_stringToEnum(_tmp_12);
        }
        _item.setEditable(_tmpEditable);
        final String _tmpOrganizationId;
        if (_cursor.isNull(_cursorIndexOfOrganizationId)) {
          _tmpOrganizationId = null;
        } else {
          _tmpOrganizationId = _cursor.getString(_cursorIndexOfOrganizationId);
        }
        _item.setOrganizationId(_tmpOrganizationId);
        final int _tmpSeverity;
        _tmpSeverity = _cursor.getInt(_cursorIndexOfSeverity);
        _item.setSeverity(_tmpSeverity);
        final String _tmpColor;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursor.getString(_cursorIndexOfColor);
        }
        _item.setColor(_tmpColor);
        final String _tmpLocationText;
        if (_cursor.isNull(_cursorIndexOfLocationText)) {
          _tmpLocationText = null;
        } else {
          _tmpLocationText = _cursor.getString(_cursorIndexOfLocationText);
        }
        _item.setLocationText(_tmpLocationText);
        final String _tmpId;
        // Id is read with no NULL check, unlike the other text columns.
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        _item.setDisplayName(_tmpDisplayName);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpCreatedBy;
        if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
          _tmpCreatedBy = null;
        } else {
          _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
        }
        _item.setCreatedBy(_tmpCreatedBy);
        final String _tmpCreatorId;
        if (_cursor.isNull(_cursorIndexOfCreatorId)) {
          _tmpCreatorId = null;
        } else {
          _tmpCreatorId = _cursor.getString(_cursorIndexOfCreatorId);
        }
        _item.setCreatorId(_tmpCreatorId);
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        _item.setUpdateBy(_tmpUpdateBy);
        final int _tmpCreationTimestamp;
        _tmpCreationTimestamp = _cursor.getInt(_cursorIndexOfCreationTimestamp);
        // Both timestamps are read from the cursor as ints before being handed to the setters.
        _item.setCreationTimestamp(_tmpCreationTimestamp);
        final int _tmpUpdateTimestamp;
        _tmpUpdateTimestamp = _cursor.getInt(_cursorIndexOfUpdateTimestamp);
        _item.setUpdateTimestamp(_tmpUpdateTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query run on every path, including when a
      // conversion throws during the loop.
      _cursor.close();
      _statement.release();
    }
  }

  // Maps each of the three permission constants to its own name as text. The default branch throws
  // for any other constant, and callers check for null first because a switch on null throws.
  private String __PoiExtendedData_EditPermission_enumToString(
      final PoiExtendedData.EditPermission _value) {
    switch (_value) {
      case all: return "all";
      case owner: return "owner";
      case dispatchers: return "dispatchers";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: "
          + _value);
    }
  }

  // Inverse of the method above, matching exact, case-sensitive text, so owner maps to the owner
  // constant while Owner or an empty string throws IllegalArgumentException.
  private PoiExtendedData.EditPermission __PoiExtendedData_EditPermission_stringToEnum(
      final String _value) {
    switch (_value) {
      case "all": return PoiExtendedData.EditPermission.all;
      case "owner": return PoiExtendedData.EditPermission.owner;
      case "dispatchers": return PoiExtendedData.EditPermission.dispatchers;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: "
          + _value);
    }
  }

  // Returns an empty list, so Room is told of no converter classes that must be supplied from
  // outside; this DAO creates its own MapEntityConverters instance.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
