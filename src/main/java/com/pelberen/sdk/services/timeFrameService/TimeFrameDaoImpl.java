/*
 * Stores and queries time-frame rows in one SQLite table through Room. The constructor builds
 * reusable insert, delete and update adapters and shared statements up front. Each write method
 * wraps its adapter or statement call in a transaction that commits only when
 * setTransactionSuccessful is reached, so an exception rolls the change back. Read methods run a
 * query, map each cursor row back into a TimeFrame, and close the cursor and release the query in
 * finally. One TimeFrameConverter translates the frame type and the selected-day list in both
 * directions, so writes and reads depend on the same encoding.
 */
package com.pelberen.sdk.services.timeFrameService;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelberen.sdk.models.FrameType;
import com.pelberen.sdk.models.TimeFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TimeFrameDaoImpl implements TimeFrameDao {
  // Database that every adapter and shared statement is bound to; it also opens and ends the
  // transactions used by each write method.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TimeFrame> __insertionAdapterOfTimeFrame;

  private final EntityDeletionOrUpdateAdapter<TimeFrame> __deletionAdapterOfTimeFrame;

  private final EntityDeletionOrUpdateAdapter<TimeFrame> __updateAdapterOfTimeFrame;

  // Writes isActive on every row at once, because its query has no WHERE clause.
  private final SharedSQLiteStatement __updateActiveStatement;

  private final SharedSQLiteStatement __deleteAllStatement;

  // Used by the bind methods and the row mappers alike; frameTypeToInt and frameTypeFromValue, and
  // dayListToString and getDayListFromString, must undo each other or rows read back differ from
  // what was written.
  private final TimeFrameConverter converter = new TimeFrameConverter();

  public TimeFrameDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTimeFrame = new EntityInsertionAdapter<TimeFrame>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so the AUTOINCREMENT key picks a new id. Any
        // other id is kept, and OR REPLACE then overwrites the row that already has it: inserting
        // id 0 yields the next free id, while inserting id 7 twice leaves one row 7 with the
        // latest values.
        return "INSERT OR REPLACE INTO `TimeFrame` (`id`,`type`,`isActive`,`fromDay`,`toDay`,`selectedDays`,`selectedDaysId`,`fromHour`,`toHour`,`fromMinute`,`toMinute`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, TimeFrame entity) {
        // Placeholder order must follow the column list in createQuery: 1 id, 2 type, 3 isActive
        // as 0 or 1, 4 and 5 the nullable days, 6 the day-list text, 7 the nullable selected-days
        // id, and 8 to 11 hours and minutes.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, converter.frameTypeToInt(entity.getType()));
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(3, _tmp);
        // Nullable Integer fields are bound as SQL NULL instead of being unboxed, which would
        // throw on null.
        if (entity.getFromDay() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getFromDay());
        }
        if (entity.getToDay() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getToDay());
        }
        // If the converter returns null for the day list, the nullable TEXT column gets NULL.
        final String _tmp_1 = converter.dayListToString(entity.getSelectedDays());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (entity.getSelectedDaysId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getSelectedDaysId());
        }
        statement.bindLong(8, entity.getFromHour());
        statement.bindLong(9, entity.getToHour());
        statement.bindLong(10, entity.getFromMinute());
        statement.bindLong(11, entity.getToMinute());
      }
    };
    this.__deletionAdapterOfTimeFrame = new EntityDeletionOrUpdateAdapter<TimeFrame>(__db) {
      @Override
      protected String createQuery() {
        // Matches on the primary key alone; the entity's other fields play no part in the delete.
        return "DELETE FROM `TimeFrame` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, TimeFrame entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfTimeFrame = new EntityDeletionOrUpdateAdapter<TimeFrame>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT fails the statement on a constraint conflict instead of replacing a row. The id
        // is both set and used in WHERE, so only the row whose id equals the entity's is touched.
        return "UPDATE OR ABORT `TimeFrame` SET `id` = ?,`type` = ?,`isActive` = ?,`fromDay` = ?,`toDay` = ?,`selectedDays` = ?,`selectedDaysId` = ?,`fromHour` = ?,`toHour` = ?,`fromMinute` = ?,`toMinute` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, TimeFrame entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, converter.frameTypeToInt(entity.getType()));
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(3, _tmp);
        if (entity.getFromDay() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getFromDay());
        }
        if (entity.getToDay() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getToDay());
        }
        final String _tmp_1 = converter.dayListToString(entity.getSelectedDays());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (entity.getSelectedDaysId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getSelectedDaysId());
        }
        statement.bindLong(8, entity.getFromHour());
        statement.bindLong(9, entity.getToHour());
        statement.bindLong(10, entity.getFromMinute());
        statement.bindLong(11, entity.getToMinute());
        // The twelfth placeholder is the WHERE id. An entity whose id has no row changes nothing,
        // and the returned count is 0.
        statement.bindLong(12, entity.getId());
      }
    };
    this.__updateActiveStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so the bound value goes to every row in the table.
        final String _query = "UPDATE TimeFrame SET isActive = ?";
        return _query;
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TimeFrame";
        return _query;
      }
    };
  }

  // Returns the row id SQLite assigned or reused for the inserted row; the insert is kept only if
  // nothing throws before setTransactionSuccessful.
  @Override
  public long insert(final TimeFrame timeFrame) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfTimeFrame.insertAndReturnId(timeFrame);
      // Without this call endTransaction rolls back, so it has to stay after the write and before
      // the return.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the whole list in one transaction: if any row fails, none of the rows are kept.
  @Override
  public void insertAll(final List<? extends TimeFrame> timeFrames) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTimeFrame.insert(timeFrames);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns how many rows were removed: 1 when a row with the entity's id existed, 0 otherwise.
  @Override
  public int delete(final TimeFrame timeFrame) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfTimeFrame.handle(timeFrame);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed, which is 0 when no row carries the entity's id.
  @Override
  public int update(final TimeFrame timeFrame) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfTimeFrame.handle(timeFrame);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Updates every entity in the list inside one transaction, so a failure on any of them rolls
  // back all.
  @Override
  public void updateAll(final List<? extends TimeFrame> timeFrame) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTimeFrame.handleMultiple(timeFrame);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Empties the table through the shared statement. The statement is released in the outer finally
  // so it can be reused even if the delete throws.
  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __deleteAllStatement.release(_stmt);
    }
  }

  // Sets isActive to 1 or 0 on all rows at once, not on a single frame.
  @Override
  public void setActive(final boolean active) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateActiveStatement.acquire();
    int _argIndex = 1;
    final int _tmp = active ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __updateActiveStatement.release(_stmt);
    }
  }

  // Whether an active frame of the given type covers the given day and time of day.
  @Override
  public boolean isActiveAt(final int day, final int hour, final int minute,
      final FrameType type) {
    // A row matches when it is active, has the given type, and one of three branches holds. First,
    // days strictly inside a multi-day span, wrapping when fromDay > toDay: a span from 5 to 1
    // matches days 6 and 0 at any time. Second, a single-day frame on that day, or a row whose
    // selectedDays text contains the day, inside the minute window; the -1 makes the end exclusive
    // because BETWEEN includes both bounds, so 9:00 to 17:30 covers minutes 540 to 1049. Third,
    // the start day from the start time on, and the end day before the end time.
    final String _sql = "SELECT 1 FROM TimeFrame WHERE isActive AND type = ? AND ((fromDay < toDay AND (? > fromDay AND ? < toDay) OR (fromDay > toDay AND (? > fromDay OR ? < toDay))) OR (((toDay == fromDay AND ? == toDay) OR (selectedDays LIKE '%' || ? || '%')) AND (? * 60 + ?) BETWEEN (fromHour * 60 + fromMinute) AND (toHour * 60 + toMinute - 1)) OR (fromDay != toDay AND ((? == fromDay AND ? * 60 + ? >= fromHour * 60 + fromMinute) OR (? == toDay AND ? * 60 + ? < toHour * 60 + toMinute))))";
    // 15 is the count of ? placeholders; day, hour and minute are bound again at each position
    // where the SQL uses them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 15);
    int _argIndex = 1;
    final long _tmp = converter.frameTypeToInt(type);
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, day);
    _argIndex = 3;
    _statement.bindLong(_argIndex, day);
    _argIndex = 4;
    _statement.bindLong(_argIndex, day);
    _argIndex = 5;
    _statement.bindLong(_argIndex, day);
    _argIndex = 6;
    // A row with NULL fromDay or toDay fails every day comparison, since SQL comparisons with NULL
    // are never true, so it can match only through the selectedDays test.
    _statement.bindLong(_argIndex, day);
    _argIndex = 7;
    // The day is matched as text inside the stored selectedDays string, so the result depends on
    // the format that dayListToString writes.
    _statement.bindLong(_argIndex, day);
    _argIndex = 8;
    // Placeholders 8 and 9 form the minute of day for the window check: 17:30 gives 17 * 60 + 30 =
    // 1050, which falls outside a window ending at 17:30.
    _statement.bindLong(_argIndex, hour);
    _argIndex = 9;
    _statement.bindLong(_argIndex, minute);
    _argIndex = 10;
    // Third branch worked through: a frame from day 1 at 22:00 to day 3 at 06:00 matches day 1 at
    // 23:00 (1380 ≥ 1320) and day 3 at 05:59 (359 < 360), but not day 3 at 06:00. Day 2 of that
    // frame is caught by the first branch.
    _statement.bindLong(_argIndex, day);
    _argIndex = 11;
    _statement.bindLong(_argIndex, hour);
    _argIndex = 12;
    _statement.bindLong(_argIndex, minute);
    _argIndex = 13;
    _statement.bindLong(_argIndex, day);
    _argIndex = 14;
    _statement.bindLong(_argIndex, hour);
    _argIndex = 15;
    _statement.bindLong(_argIndex, minute);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // SELECT 1 yields one row per matching frame, and the first row is enough; no row at all
      // means false.
      if (_cursor.moveToFirst()) {
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(0);
        _result = _tmp_1 != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads every row, active or not. The query has no ORDER BY, so rows come back in whatever order
  // SQLite returns them.
  @Override
  public List<TimeFrame> getAll() {
    final String _sql = "SELECT * FROM TimeFrame";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // rather than reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfFromDay = CursorUtil.getColumnIndexOrThrow(_cursor, "fromDay");
      final int _cursorIndexOfToDay = CursorUtil.getColumnIndexOrThrow(_cursor, "toDay");
      final int _cursorIndexOfSelectedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedDays");
      final int _cursorIndexOfSelectedDaysId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedDaysId");
      final int _cursorIndexOfFromHour = CursorUtil.getColumnIndexOrThrow(_cursor, "fromHour");
      final int _cursorIndexOfToHour = CursorUtil.getColumnIndexOrThrow(_cursor, "toHour");
      final int _cursorIndexOfFromMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "fromMinute");
      final int _cursorIndexOfToMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "toMinute");
      // Sized to the row count so the list does not grow while it is filled.
      final List<TimeFrame> _result = new ArrayList<TimeFrame>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TimeFrame _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final FrameType _tmpType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfType);
        // The stored integer is mapped back through the converter, which must accept every value
        // frameTypeToInt writes.
        _tmpType = converter.frameTypeFromValue(_tmp);
        final boolean _tmpIsActive;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
        // Any nonzero stored value counts as active.
        _tmpIsActive = _tmp_1 != 0;
        final Integer _tmpFromDay;
        // Nullable columns come back as null Integers instead of 0, which keeps an unset day
        // distinct from day 0.
        if (_cursor.isNull(_cursorIndexOfFromDay)) {
          _tmpFromDay = null;
        } else {
          _tmpFromDay = _cursor.getInt(_cursorIndexOfFromDay);
        }
        final Integer _tmpToDay;
        if (_cursor.isNull(_cursorIndexOfToDay)) {
          _tmpToDay = null;
        } else {
          _tmpToDay = _cursor.getInt(_cursorIndexOfToDay);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfSelectedDays)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfSelectedDays);
        }
        // A NULL column reaches the converter as null; what list comes back then is up to the
        // converter.
        final List<Integer> _tmpSelectedDays = converter.getDayListFromString(_tmp_2);
        final Integer _tmpSelectedDaysId;
        if (_cursor.isNull(_cursorIndexOfSelectedDaysId)) {
          _tmpSelectedDaysId = null;
        } else {
          _tmpSelectedDaysId = _cursor.getInt(_cursorIndexOfSelectedDaysId);
        }
        final int _tmpFromHour;
        _tmpFromHour = _cursor.getInt(_cursorIndexOfFromHour);
        final int _tmpToHour;
        _tmpToHour = _cursor.getInt(_cursorIndexOfToHour);
        final int _tmpFromMinute;
        _tmpFromMinute = _cursor.getInt(_cursorIndexOfFromMinute);
        final int _tmpToMinute;
        _tmpToMinute = _cursor.getInt(_cursorIndexOfToMinute);
        // Argument order must match the TimeFrame constructor; swapping two int columns here would
        // still compile but would mix up hours and minutes.
        _item = new TimeFrame(_tmpId,_tmpType,_tmpIsActive,_tmpFromDay,_tmpToDay,_tmpSelectedDays,_tmpSelectedDaysId,_tmpFromHour,_tmpToHour,_tmpFromMinute,_tmpToMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping throws, which returns the
      // pooled query object.
      _cursor.close();
      _statement.release();
    }
  }

  // Same mapping as getAll, limited to rows whose isActive is nonzero; a change to one mapper
  // should be mirrored in the other.
  @Override
  public List<TimeFrame> getActive() {
    final String _sql = "SELECT * FROM TimeFrame WHERE isActive";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfFromDay = CursorUtil.getColumnIndexOrThrow(_cursor, "fromDay");
      final int _cursorIndexOfToDay = CursorUtil.getColumnIndexOrThrow(_cursor, "toDay");
      final int _cursorIndexOfSelectedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedDays");
      final int _cursorIndexOfSelectedDaysId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedDaysId");
      final int _cursorIndexOfFromHour = CursorUtil.getColumnIndexOrThrow(_cursor, "fromHour");
      final int _cursorIndexOfToHour = CursorUtil.getColumnIndexOrThrow(_cursor, "toHour");
      final int _cursorIndexOfFromMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "fromMinute");
      final int _cursorIndexOfToMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "toMinute");
      final List<TimeFrame> _result = new ArrayList<TimeFrame>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TimeFrame _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final FrameType _tmpType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfType);
        _tmpType = converter.frameTypeFromValue(_tmp);
        final boolean _tmpIsActive;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_1 != 0;
        final Integer _tmpFromDay;
        if (_cursor.isNull(_cursorIndexOfFromDay)) {
          _tmpFromDay = null;
        } else {
          _tmpFromDay = _cursor.getInt(_cursorIndexOfFromDay);
        }
        final Integer _tmpToDay;
        if (_cursor.isNull(_cursorIndexOfToDay)) {
          _tmpToDay = null;
        } else {
          _tmpToDay = _cursor.getInt(_cursorIndexOfToDay);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfSelectedDays)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfSelectedDays);
        }
        final List<Integer> _tmpSelectedDays = converter.getDayListFromString(_tmp_2);
        final Integer _tmpSelectedDaysId;
        if (_cursor.isNull(_cursorIndexOfSelectedDaysId)) {
          _tmpSelectedDaysId = null;
        } else {
          _tmpSelectedDaysId = _cursor.getInt(_cursorIndexOfSelectedDaysId);
        }
        final int _tmpFromHour;
        _tmpFromHour = _cursor.getInt(_cursorIndexOfFromHour);
        final int _tmpToHour;
        _tmpToHour = _cursor.getInt(_cursorIndexOfToHour);
        final int _tmpFromMinute;
        _tmpFromMinute = _cursor.getInt(_cursorIndexOfFromMinute);
        final int _tmpToMinute;
        _tmpToMinute = _cursor.getInt(_cursorIndexOfToMinute);
        _item = new TimeFrame(_tmpId,_tmpType,_tmpIsActive,_tmpFromDay,_tmpToDay,_tmpSelectedDays,_tmpSelectedDaysId,_tmpFromHour,_tmpToHour,_tmpFromMinute,_tmpToMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no type converters for the database to supply, because the converter is created here
  // as a field. The database helper publishes this list under the DAO's class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
