/*
 * Stores Sensor rows in the Room table Sensor, whose six text columns mirror the Sensor getters
 * and setters. The constructor prepares insert, delete and update adapters plus a shared statement
 * that deletes every row. Every write method asserts it is not inside a suspending transaction and
 * runs its work between beginTransaction and endTransaction. Each marks success only after the
 * statement completes, so an exception rolls that call back. getSensors reads outside a
 * transaction and maps each cursor row to a new Sensor.
 */
package sensor;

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

import com.pelberen.sdk.models.Sensor;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SensorDaoImpl implements SensorStore {
  /**
   * The database that every statement runs against and whose transactions wrap each write.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE means a row that conflicts with an existing one on a unique or primary key
   * replaces it instead of failing.
   */
  private final EntityInsertionAdapter __insertAdapterOfSensor;

  private final EntityDeletionOrUpdateAdapter __deleteAdapterOfSensor;

  /**
   * Matches the row by id with UPDATE OR ABORT, so a constraint violation aborts the statement and
   * throws.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSensor;

  /**
   * Compiled once and reused through acquire and release in clear.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public SensorDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSensor = new EntityInsertionAdapter(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `Sensor` (`id`,`name`,`value`,`unit`,`status`,`type`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindEntity(statement, (Sensor) entity);
      }

      protected void bindEntity(final SupportSQLiteStatement statement, final Sensor entity) {
        // The id is bound without a null check, so every Sensor written must carry a non-null id.
        // The other five columns bind NULL for null fields.
        statement.bindString(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
        if (entity.getUnit() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUnit());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStatus());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
      }
    };
    this.__deleteAdapterOfSensor = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `Sensor` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindEntity(statement, (Sensor) entity);
      }

      protected void bindEntity(final SupportSQLiteStatement statement, final Sensor entity) {
        // Binds only the id, so the other fields of the passed Sensor are ignored.
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfSensor = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `Sensor` SET `id` = ?,`name` = ?,`value` = ?,`unit` = ?,`status` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindEntity(statement, (Sensor) entity);
      }

      protected void bindEntity(final SupportSQLiteStatement statement, final Sensor entity) {
        statement.bindString(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
        if (entity.getUnit() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUnit());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStatus());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
        // The id fills both the SET list and the WHERE clause, so this adapter cannot change a
        // row's id. A Sensor whose id has no row updates nothing.
        statement.bindString(7, entity.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Sensor";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed because every column is bound and read as a plain string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteByIds(final List<String> ids) {
    this.__db.assertNotSuspendingTransaction();
    // For ids ["a","b"] the SQL becomes "DELETE FROM Sensor WHERE id IN (?,?)", with "a" bound at
    // index 1 and "b" at index 2. The statement is compiled anew on every call.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Sensor WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    final String _sql = _stringBuilder.append(")").toString();
    final SupportSQLiteStatement _stmt = this.__db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public long insert(final Sensor sensor) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the SQLite row id of the row just inserted or replaced.
      final long _result = this.__insertAdapterOfSensor.insertAndReturnId(sensor);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<? extends Sensor> sensors) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // The whole list is written in one transaction, so if any insert throws, none of the list is
      // kept.
      this.__insertAdapterOfSensor.insert(sensors);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public int delete(final Sensor sensor) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the number of rows deleted, which is 0 when no row has that id.
      final int _total = this.__deleteAdapterOfSensor.handle(sensor);
      this.__db.setTransactionSuccessful();
      return _total;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public int update(final Sensor sensor) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the number of rows changed, which is 0 when no row matched the id.
      final int _total = this.__updateAdapterOfSensor.handle(sensor);
      this.__db.setTransactionSuccessful();
      return _total;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends Sensor> sensors) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // All updates share one transaction and roll back together on failure.
      this.__updateAdapterOfSensor.handleMultiple(sensors);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotSuspendingTransaction();
    // The acquired statement is released in the outer finally, so it returns to the shared slot
    // even if the transaction throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<Sensor> getSensors() {
    final String _sql = "SELECT * FROM Sensor";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    // The query runs without a cancellation signal. If a column is missing, getColumnIndexOrThrow
    // throws below.
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<Sensor> _result = new ArrayList<Sensor>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Sensor _item;
        _item = new Sensor();
        final String _tmpId;
        // The id is read without a null check, while the other columns map SQL NULL to a null
        // field.
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _item.setValue(_tmpValue);
        final String _tmpUnit;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _tmpUnit = null;
        } else {
          _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
        }
        _item.setUnit(_tmpUnit);
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        _item.setStatus(_tmpStatus);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
