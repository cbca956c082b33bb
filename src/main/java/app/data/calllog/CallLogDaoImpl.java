/*
 * Stores CallLog records in the CallLog table of a RoomDatabase and reads them back. The
 * constructor prepares insert, update and delete adapters and shared statements, all tied to the
 * same database. bindEntity writes the fourteen entity columns in one fixed order, and both the
 * insert and the update queries depend on that order. Each write runs in its own transaction and
 * commits only when setTransactionSuccessful is reached. getCallLogs maps rows back into CallLog
 * objects, and CallLogConverter translates dates, action and state codes and affiliation in both
 * directions.
 */
package app.data.calllog;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;

import com.pelberen.sdk.models.CallLog;

import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CallLogDaoImpl implements CallLogRepository {
  /**
   * Database that every adapter and statement below is built on; every method opens its
   * transactions and queries here.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so a row that conflicts with an existing key replaces that row instead
   * of failing.
   */
  private final EntityInsertionAdapter<CallLog> __insertionAdapterOfCallLog;

  /**
   * Deletes by primary key only; the other fields of the passed CallLog play no part.
   */
  private final EntityDeletionOrUpdateAdapter<CallLog> __deletionAdapterOfCallLog;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<CallLog> __updateAdapterOfCallLog;

  /**
   * Removes at most one row per execution: the row with the smallest id, and only while the table
   * holds more rows than the bound limit.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAddressAndAction;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByCallLogId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAddress;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDuration;

  /**
   * Converts dates, action and state codes and affiliation to column values and back; bindEntity
   * and getCallLogs share it, so values are stored and read in the same form.
   */
  private final CallLogConverter __converters = new CallLogConverter();

  public CallLogDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallLog = new EntityInsertionAdapter<CallLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so an entity with id 0 gets its key from SQLite
        // instead of being stored under 0; the column order here must match the indexes in
        // bindEntity.
        return "INSERT OR REPLACE INTO `CallLog` (`id`,`callLogId`,`duration`,`address`,`date`,`contactDisplayName`,`typeOfChatMessage`,`chatMessage`,`affiliation`,`callLogState`,`lastActiveSpeakerId`,`lastActiveSpeakerDisplayName`,`callLogAction`,`hasAttachment`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final CallLog value) {
        // Fills placeholders 1 to 14 in the order of the column list above.
        bindEntity(statement, value);
      }
    };
    this.__deletionAdapterOfCallLog = new EntityDeletionOrUpdateAdapter<CallLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `CallLog` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final CallLog value) {
        // Binds only the id, for the single placeholder in the WHERE clause.
        statement.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfCallLog = new EntityDeletionOrUpdateAdapter<CallLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail this statement; id is also rewritten, but to
        // the same value it is matched on.
        return "UPDATE OR ABORT `CallLog` SET `id` = ?,`callLogId` = ?,`duration` = ?,`address` = ?,`date` = ?,`contactDisplayName` = ?,`typeOfChatMessage` = ?,`chatMessage` = ?,`affiliation` = ?,`callLogState` = ?,`lastActiveSpeakerId` = ?,`lastActiveSpeakerDisplayName` = ?,`callLogAction` = ?,`hasAttachment` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final CallLog value) {
        // bindEntity fills the fourteen SET placeholders, so the WHERE id placeholder is the
        // fifteenth and must be bound afterwards with the same id.
        bindEntity(statement, value);
        statement.bindLong(15, value.getId());
      }
    };
    this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Example: with a limit of 100 and 101 rows, the count test passes, MIN(id) picks the
        // lowest id and that row is deleted, leaving 100. With 100 rows the inner WHERE filters
        // out every row, MIN yields NULL and id = NULL matches nothing. Each call deletes at most
        // one row, so 105 rows become 104.
        final String _query = "DELETE FROM CallLog WHERE id = (SELECT MIN(id) FROM CallLog WHERE (SELECT COUNT(*) FROM CallLog) > ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAddressAndAction = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes every row that matches both the address and the action code, not only the first
        // one.
        final String _query = "DELETE FROM CallLog WHERE address = ? AND callLogAction = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByCallLogId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM CallLog WHERE callLogId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAddress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM CallLog WHERE address = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM CallLog";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDuration = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches on callLogId rather than the primary key, so it can change several rows or none.
        final String _query = "UPDATE CallLog SET duration = ? WHERE callLogId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CallLog action) {
    // Room guard against blocking calls inside a suspending transaction; every method here starts
    // with it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfCallLog.insertAndReturnId(action);
      // Marks the transaction for commit; if an exception skips this line, endTransaction rolls
      // the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final CallLog call) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfCallLog.handle(call);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final CallLog call) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfCallLog.handle(call);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<? extends CallLog> updatedLogs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCallLog.insert(updatedLogs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends CallLog> updatedLogs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates each entity by its own id; an entity whose id matches no row changes nothing, and
      // the affected count is discarded.
      __updateAdapterOfCallLog.handleMultiple(updatedLogs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void fetchCallLogs(final int maxSize) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; release in the outer finally returns it
    // even if the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, maxSize);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOldest.release(_stmt);
    }
  }

  @Override
  public void deleteCallLog(final String address) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAddress.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, address);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByAddress.release(_stmt);
    }
  }

  @Override
  public void clearCallLogs() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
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
  public void updateCallLogDuration(final String callId, final long duration) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDuration.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, duration);
    _argIndex = 2;
    _stmt.bindString(_argIndex, callId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDuration.release(_stmt);
    }
  }

  @Override
  public List<CallLog> getCallLogs() {
    final String _sql = "SELECT * FROM CallLog";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name, before the loop; getColumnIndexOrThrow throws
      // if the table lacks any of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCallLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "callLogId");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfContactDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactDisplayName");
      final int _cursorIndexOfTypeOfChatMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "typeOfChatMessage");
      final int _cursorIndexOfChatMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "chatMessage");
      final int _cursorIndexOfAffiliation = CursorUtil.getColumnIndexOrThrow(_cursor, "affiliation");
      final int _cursorIndexOfCallLogState = CursorUtil.getColumnIndexOrThrow(_cursor, "callLogState");
      final int _cursorIndexOfLastActiveSpeakerId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActiveSpeakerId");
      final int _cursorIndexOfLastActiveSpeakerDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActiveSpeakerDisplayName");
      final int _cursorIndexOfCallLogAction = CursorUtil.getColumnIndexOrThrow(_cursor, "callLogAction");
      final int _cursorIndexOfHasAttachment = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAttachment");
      // Sized to the row count so the list does not need to grow while filling.
      final List<CallLog> _result = new ArrayList<CallLog>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CallLog _item;
        _item = new CallLog();
        final int _tmpId;
        // id, duration and hasAttachment are read without an isNull test; every other column is
        // tested first, so a NULL becomes a Java null.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpCallLogId;
        if (_cursor.isNull(_cursorIndexOfCallLogId)) {
          _tmpCallLogId = null;
        } else {
          _tmpCallLogId = _cursor.getString(_cursorIndexOfCallLogId);
        }
        _item.setCallLogId(_tmpCallLogId);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        _item.setAddress(_tmpAddress);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDate);
        }
        // The date is stored as text, and parseDate turns it back into a date; a NULL column is
        // passed on to parseDate as null.
        _item.setDate(__converters.parseDate(_tmp));
        final String _tmpContactDisplayName;
        if (_cursor.isNull(_cursorIndexOfContactDisplayName)) {
          _tmpContactDisplayName = null;
        } else {
          _tmpContactDisplayName = _cursor.getString(_cursorIndexOfContactDisplayName);
        }
        _item.setContactDisplayName(_tmpContactDisplayName);
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTypeOfChatMessage)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfTypeOfChatMessage);
        }
        // typeOfChatMessage and callLogAction use the same integer-to-action conversion.
        _item.setTypeOfChatMessage(__converters.intToAction(_tmp_1));
        final String _tmpChatMessage;
        if (_cursor.isNull(_cursorIndexOfChatMessage)) {
          _tmpChatMessage = null;
        } else {
          _tmpChatMessage = _cursor.getString(_cursorIndexOfChatMessage);
        }
        _item.setChatMessage(_tmpChatMessage);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAffiliation)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfAffiliation);
        }
        _item.setAffiliation(__converters.stringToAffiliation(_tmp_2));
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCallLogState)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfCallLogState);
        }
        _item.setCallLogState(__converters.intToState(_tmp_3));
        final String _tmpLastActiveSpeakerId;
        if (_cursor.isNull(_cursorIndexOfLastActiveSpeakerId)) {
          _tmpLastActiveSpeakerId = null;
        } else {
          _tmpLastActiveSpeakerId = _cursor.getString(_cursorIndexOfLastActiveSpeakerId);
        }
        _item.setLastActiveSpeakerId(_tmpLastActiveSpeakerId);
        final String _tmpLastActiveSpeakerDisplayName;
        if (_cursor.isNull(_cursorIndexOfLastActiveSpeakerDisplayName)) {
          _tmpLastActiveSpeakerDisplayName = null;
        } else {
          _tmpLastActiveSpeakerDisplayName = _cursor.getString(_cursorIndexOfLastActiveSpeakerDisplayName);
        }
        _item.setLastActiveSpeakerDisplayName(_tmpLastActiveSpeakerDisplayName);
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCallLogAction)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfCallLogAction);
        }
        _item.setCallLogAction(__converters.intToAction(_tmp_4));
        final boolean _tmpHasAttachment;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfHasAttachment);
        // Any nonzero value reads as true; bindEntity only ever writes 1 or 0.
        _tmpHasAttachment = _tmp_5 != 0;
        _item.setHasAttachment(_tmpHasAttachment);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query statement released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Binds the fourteen entity columns in the order of the insert column list; insert and update
   * both rely on this order, so a new column needs its index here and a place in both queries.
   */
  private void bindEntity(final SupportSQLiteStatement statement, final CallLog entity) {
    int _argIndex = 1;
    statement.bindLong(_argIndex, entity.getId());
    _argIndex = 2;
    // Nullable fields bind SQL NULL explicitly, because bindString rejects null.
    if (entity.getCallLogId() == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, entity.getCallLogId());
    }
    _argIndex = 3;
    statement.bindLong(_argIndex, entity.getDuration());
    _argIndex = 4;
    if (entity.getAddress() == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, entity.getAddress());
    }
    _argIndex = 5;
    // The converter may return null, and that is stored as NULL.
    final String _tmp = __converters.formatDate(entity.getDate());
    if (_tmp == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 6;
    if (entity.getContactDisplayName() == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, entity.getContactDisplayName());
    }
    _argIndex = 7;
    final Integer _tmp_1 = __converters.actionToInt(entity.getTypeOfChatMessage());
    if (_tmp_1 == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 8;
    if (entity.getChatMessage() == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, entity.getChatMessage());
    }
    _argIndex = 9;
    final String _tmp_2 = __converters.affiliationToString(entity.getAffiliation());
    if (_tmp_2 == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, _tmp_2);
    }
    _argIndex = 10;
    final Integer _tmp_3 = __converters.stateToInt(entity.getCallLogState());
    if (_tmp_3 == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindLong(_argIndex, _tmp_3);
    }
    _argIndex = 11;
    if (entity.getLastActiveSpeakerId() == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, entity.getLastActiveSpeakerId());
    }
    _argIndex = 12;
    if (entity.getLastActiveSpeakerDisplayName() == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, entity.getLastActiveSpeakerDisplayName());
    }
    _argIndex = 13;
    final Integer _tmp_4 = __converters.actionToInt(entity.getCallLogAction());
    if (_tmp_4 == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindLong(_argIndex, _tmp_4);
    }
    _argIndex = 14;
    // The boolean is stored as the integer 1 or 0.
    final int _tmp_5 = entity.isHasAttachment() ? 1 : 0;
    statement.bindLong(_argIndex, _tmp_5);
  }

  /**
   * Returns an empty list because __converters is created inside this class rather than supplied
   * from outside.
   */
  public static java.util.List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
