/*
 * Stores, deletes and reads event records in the `EventCollectorData` SQLite table through Room.
 * insert() flattens each record into 17 columns: the reason and type go through the shared
 * EventCollectorConverters instance as strings, and the nested AdditionalDetails and Location
 * objects are spread over columns 12–15 and 16–17. getAll() reverses the mapping, turning strings
 * back into enums and rebuilding the nested objects from their column groups. insert() and
 * deleteAll() each run inside their own transaction on the shared RoomDatabase. All three methods
 * first assert that no suspending transaction is in progress.
 */
package eventcollector;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;

import com.pelberen.sdk.models.eventCollecting.AdditionalDetails;
import com.pelberen.sdk.models.eventCollecting.EventCollectorData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorReason;
import com.pelberen.sdk.models.eventCollecting.EventCollectorType;
import com.pelberen.sdk.models.eventCollecting.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class EventCollectorDaoImpl implements EventCollectorDao {
  /**
   * Database handle shared by all three methods for transactions and queries.
   */
  private final RoomDatabase __db;

  /**
   * Binds one EventCollectorData to the 17 placeholders of the insert statement.
   */
  private final EntityInsertionAdapter<EventCollectorData> __insertionAdapterOfEventCollectorData;

  /**
   * One compiled DELETE statement, acquired and released around each deleteAll() call rather than
   * built anew each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * One converter instance used both when binding (enum to string) and when reading (string to
   * enum), so both directions map values the same way.
   */
  private final EventCollectorConverters __eventCollectorConverters = new EventCollectorConverters();

  public EventCollectorDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventCollectorData = new EntityInsertionAdapter<EventCollectorData>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR ABORT makes a constraint conflict, such as a duplicate key, fail this
        // statement instead of replacing the row. The placeholder order must match the 1-based
        // indexes used in bind() below.
        return "INSERT OR ABORT INTO `EventCollectorData` (`id`,`eventCollectorReason`,`eventCollectorType`,`userId`,`orgId`,`userName`,`appVersion`,`networkType`,`deviceInfo`,`osVersion`,`timestamp`,`destinationId`,`destinationName`,`stackTrace`,`freeText`,`lon`,`lat`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, EventCollectorData value) {
        // Boxed getters are checked before binding because unboxing a null Integer, Long or Double
        // for bindLong or bindDouble would throw NullPointerException; every nullable field
        // becomes SQL NULL instead.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // The converter's string form is what gets stored; if it returns null the column gets
        // NULL.
        final String _tmp = __eventCollectorConverters.fromReason(value.getEventCollectorReason());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1 = __eventCollectorConverters.fromType(value.getEventCollectorType());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getOrgId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOrgId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserName());
        }
        if (value.getAppVersion() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAppVersion());
        }
        if (value.getNetworkType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNetworkType());
        }
        if (value.getDeviceInfo() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDeviceInfo());
        }
        if (value.getOsVersion() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getOsVersion());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getTimestamp());
        }
        // A null AdditionalDetails binds NULL to all four of its columns. Because getAll()
        // rebuilds the object only when one of those columns is non-null, a details object whose
        // four fields are all null reads back as null, not as an empty object.
        final AdditionalDetails _tmpAdditionalDetails = value.getAdditionalDetails();
        if (_tmpAdditionalDetails != null) {
          if (_tmpAdditionalDetails.getDestinationId() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpAdditionalDetails.getDestinationId());
          }
          if (_tmpAdditionalDetails.getDestinationName() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpAdditionalDetails.getDestinationName());
          }
          if (_tmpAdditionalDetails.getStackTrace() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpAdditionalDetails.getStackTrace());
          }
          if (_tmpAdditionalDetails.getFreeText() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpAdditionalDetails.getFreeText());
          }
        } else {
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
        // Same flattening as for the details: a null Location binds NULL to both lon and lat, and
        // a Location with both coordinates null also reads back as null.
        final Location _tmpLocation = value.getLocation();
        if (_tmpLocation != null) {
          if (_tmpLocation.getLon() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindDouble(16, _tmpLocation.getLon());
          }
          if (_tmpLocation.getLat() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindDouble(17, _tmpLocation.getLat());
          }
        } else {
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
      }
    };
    // Deletes every row; the statement takes no arguments, so one shared instance serves every
    // call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EventCollectorData";
        return _query;
      }
    };
  }

  // Type converter classes this DAO requires; there are none.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(EventCollectorData eventCollectorData) {
    // Throws before any work if a suspending transaction is active, so a blocking insert is never
    // mixed into one.
    __db.assertNotSuspendingTransaction();
    // The row is committed only if setTransactionSuccessful() is reached; if the insert throws,
    // endTransaction() in the finally block rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventCollectorData.insert(eventCollectorData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared holder and returned in the outer finally, so it is
    // released even when beginning or ending the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // The count of deleted rows returned here is not used.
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
  public List<EventCollectorData> getAll() {
    final String _sql = "SELECT * FROM EventCollectorData";
    // Zero bind arguments, since the query has no placeholders; the pooled query object is
    // released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal; the cursor must be closed by this method.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, so the mapping does not depend
      // on the table's column order.
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfEventCollectorReason = CursorUtil.getColumnIndex(_cursor, "eventCollectorReason");
      final int _cursorIndexOfEventCollectorType = CursorUtil.getColumnIndex(_cursor, "eventCollectorType");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndex(_cursor, "userId");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndex(_cursor, "orgId");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndex(_cursor, "userName");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndex(_cursor, "appVersion");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndex(_cursor, "networkType");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndex(_cursor, "deviceInfo");
      final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndex(_cursor, "osVersion");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "timestamp");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndex(_cursor, "destinationId");
      final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndex(_cursor, "destinationName");
      final int _cursorIndexOfStackTrace = CursorUtil.getColumnIndex(_cursor, "stackTrace");
      final int _cursorIndexOfFreeText = CursorUtil.getColumnIndex(_cursor, "freeText");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndex(_cursor, "lon");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndex(_cursor, "lat");
      // Presizes the list to the row count; an empty table returns an empty list, not null.
      final List<EventCollectorData> _result = new ArrayList<EventCollectorData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventCollectorData _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          // The id is read as a 32-bit int, so ids round-trip only within the int range even
          // though insert binds them as long.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfEventCollectorReason)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfEventCollectorReason);
        }
        // The stored string is handed to the converter even when it is null, so the converter
        // decides what a NULL column becomes.
        final EventCollectorReason _tmpEventCollectorReason = __eventCollectorConverters.toReason(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEventCollectorType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfEventCollectorType);
        }
        final EventCollectorType _tmpEventCollectorType = __eventCollectorConverters.toType(_tmp_1);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpOrgId;
        if (_cursor.isNull(_cursorIndexOfOrgId)) {
          _tmpOrgId = null;
        } else {
          _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
        }
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        final String _tmpAppVersion;
        if (_cursor.isNull(_cursorIndexOfAppVersion)) {
          _tmpAppVersion = null;
        } else {
          _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
        }
        final String _tmpNetworkType;
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _tmpNetworkType = null;
        } else {
          _tmpNetworkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final String _tmpDeviceInfo;
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _tmpDeviceInfo = null;
        } else {
          _tmpDeviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        final String _tmpOsVersion;
        if (_cursor.isNull(_cursorIndexOfOsVersion)) {
          _tmpOsVersion = null;
        } else {
          _tmpOsVersion = _cursor.getString(_cursorIndexOfOsVersion);
        }
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final AdditionalDetails _tmpAdditionalDetails;
        // Details are built if any one of the four columns is non-null. For example, a row with
        // only stackTrace set gives AdditionalDetails(null, null, trace, null), while a row with
        // all four NULL gives null.
        if (!(_cursor.isNull(_cursorIndexOfDestinationId) && _cursor.isNull(_cursorIndexOfDestinationName) && _cursor.isNull(_cursorIndexOfStackTrace) && _cursor.isNull(_cursorIndexOfFreeText))) {
          final String _tmpDestinationId;
          if (_cursor.isNull(_cursorIndexOfDestinationId)) {
            _tmpDestinationId = null;
          } else {
            _tmpDestinationId = _cursor.getString(_cursorIndexOfDestinationId);
          }
          final String _tmpDestinationName;
          if (_cursor.isNull(_cursorIndexOfDestinationName)) {
            _tmpDestinationName = null;
          } else {
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
          }
          final String _tmpStackTrace;
          if (_cursor.isNull(_cursorIndexOfStackTrace)) {
            _tmpStackTrace = null;
          } else {
            _tmpStackTrace = _cursor.getString(_cursorIndexOfStackTrace);
          }
          final String _tmpFreeText;
          if (_cursor.isNull(_cursorIndexOfFreeText)) {
            _tmpFreeText = null;
          } else {
            _tmpFreeText = _cursor.getString(_cursorIndexOfFreeText);
          }
          _tmpAdditionalDetails = new AdditionalDetails(_tmpDestinationId,_tmpDestinationName,_tmpStackTrace,_tmpFreeText);
        }  else  {
          _tmpAdditionalDetails = null;
        }
        final Location _tmpLocation;
        // Same rule for the coordinates: lon set and lat NULL gives Location(lon, null); both NULL
        // gives null.
        if (!(_cursor.isNull(_cursorIndexOfLon) && _cursor.isNull(_cursorIndexOfLat))) {
          final Double _tmpLon;
          if (_cursor.isNull(_cursorIndexOfLon)) {
            _tmpLon = null;
          } else {
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
          }
          final Double _tmpLat;
          if (_cursor.isNull(_cursorIndexOfLat)) {
            _tmpLat = null;
          } else {
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
          }
          _tmpLocation = new Location(_tmpLon,_tmpLat);
        }  else  {
          _tmpLocation = null;
        }
        // The constructor's argument order differs from the column order: details come fourth,
        // location twelfth and timestamp last, so this call must change with the constructor, not
        // with the table.
        _item = new EventCollectorData(_tmpId,_tmpEventCollectorReason,_tmpEventCollectorType,_tmpAdditionalDetails,_tmpUserId,_tmpOrgId,_tmpUserName,_tmpAppVersion,_tmpNetworkType,_tmpDeviceInfo,_tmpOsVersion,_tmpLocation,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping a row throws, so the cursor is closed and the pooled query is
      // released on every path.
      _cursor.close();
      _statement.release();
    }
  }
}
