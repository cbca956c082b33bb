/*
 * Reads and writes PoiExtendedData rows in a Room database. The constructor prepares an insertion
 * adapter, a deletion adapter, an update adapter and a reusable delete-everything statement. Each
 * adapter pairs a SQL string with a bind step that maps entity getters to numbered placeholders.
 * Every write method runs in its own transaction, which commits only after
 * setTransactionSuccessful, so a failure rolls the whole call back. getAll turns each cursor row
 * back into an entity through setters. Location and exposure pass through one shared
 * MapEntityConverters instance, while editPermission uses two private switch methods that map enum
 * constants to lower-case names and back.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;

import com.pelberen.sdk.models.entities.poi.PoiExtendedData;
import com.pelberen.sdk.models.entities.poi.PoiExtendedData.EditPermission;

import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements PoiExtendedDao. Every member works on the single RoomDatabase passed in, and the
 * adapters and the converter instance live as long as this object does.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PoiExtendedDataDao implements PoiExtendedDao {
    private final RoomDatabase __db;

    // Supplies and binds the INSERT OR REPLACE statement that insert and insertAll run.
    private final EntityInsertionAdapter<PoiExtendedData> __insertionAdapterOfPoiExtendedData;

    // Binds only the id, so delete removes whatever row has that id, whatever the entity's other
    // fields hold.
    private final EntityDeletionOrUpdateAdapter<PoiExtendedData> __deletionAdapterOfPoiExtendedData;

    // Rewrites all nineteen columns of the row matched by id, and is used by update and updateAll.
    private final EntityDeletionOrUpdateAdapter<PoiExtendedData> __updateAdapterOfPoiExtendedData;

    // One converter instance is shared by both bind steps and by getAll, so the text written for
    // location and exposure is read back by the same object's matching methods.
    private final MapEntityConverters __mapEntityConverters = new MapEntityConverters();

    // Lent out through acquire and release, so repeated deleteAll calls can reuse one compiled
    // statement.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Wires the three adapters and the delete-all statement to __db. For each one, createQuery
    // supplies the SQL and bind fills its placeholders from a single entity.
    public PoiExtendedDataDao(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPoiExtendedData = new EntityInsertionAdapter<PoiExtendedData>(__db) {
            @Override
            protected String createQuery() {
                // With INSERT OR REPLACE, when the new row would break a uniqueness constraint,
                // SQLite deletes the clashing row and inserts this one instead of failing. The
                // column order here fixes the placeholder numbers used in bind below, so a new
                // column must be added to both together.
                return "INSERT OR REPLACE INTO `PoiExtendedData` (`symbol`,`perimeter`,`location`,`geofenceId`,`exposure`,`editPermission`,`organizationId`,`severity`,`color`,`locationText`,`id`,`type`,`displayName`,`description`,`createdBy`,`creatorId`,`updateBy`,`creationTimestamp`,`updateTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                                final PoiExtendedData entity) {
                // Each nullable text column follows the same pattern: bindNull when the getter
                // returns null, otherwise bindString, since bindString does not accept null.
                if (entity.getSymbol() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getSymbol());
                }
                // Numeric fields are bound directly with bindLong, so they are never written as
                // NULL.
                statement.bindLong(2, entity.getPerimeter());
                // location is first turned into text by the converter. A null location, or a null
                // converter result, becomes SQL NULL.
                final String _tmp;
                if (entity.getLocation() == null) {
                    _tmp = null;
                } else {
                    _tmp = __mapEntityConverters.coordinatesToString(entity.getLocation());
                }
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                if (entity.getGeofenceId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getGeofenceId());
                }
                final String _tmp_1;
                if (entity.getExposure() == null) {
                    _tmp_1 = null;
                } else {
                    // exposure is stored as whatever text the converter returns for it, and getAll
                    // decodes it with exposureFromString.
                    _tmp_1 = __mapEntityConverters.exposureToString(entity.getExposure());
                }
                if (_tmp_1 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, _tmp_1);
                }
                final String _tmp_2;
                if (entity.getEditPermission() == null) {
                    _tmp_2 = null;
                } else {
                    // editPermission is stored as its lower-case name; for example, owner is
                    // written as the string "owner".
                    _tmp_2 = __editPermissionToString(entity.getEditPermission());
                }
                if (_tmp_2 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, _tmp_2);
                }
                if (entity.getOrganizationId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getOrganizationId());
                }
                statement.bindLong(8, entity.getSeverity());
                if (entity.getColor() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getColor());
                }
                if (entity.getLocationText() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getLocationText());
                }
                // id is bound without a null check, so every entity written must carry a non-null
                // id.
                statement.bindString(11, entity.getId());
                if (entity.getType() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getType());
                }
                if (entity.getDisplayName() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getDisplayName());
                }
                if (entity.getDescription() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getDescription());
                }
                if (entity.getCreatedBy() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getCreatedBy());
                }
                if (entity.getCreatorId() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getCreatorId());
                }
                if (entity.getUpdateBy() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.getUpdateBy());
                }
                statement.bindLong(18, entity.getCreationTimestamp());
                statement.bindLong(19, entity.getUpdateTimestamp());
            }
        };
        this.__deletionAdapterOfPoiExtendedData = new EntityDeletionOrUpdateAdapter<PoiExtendedData>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `PoiExtendedData` WHERE `id` = ?";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                                final PoiExtendedData entity) {
                statement.bindString(1, entity.getId());
            }
        };
        this.__updateAdapterOfPoiExtendedData = new EntityDeletionOrUpdateAdapter<PoiExtendedData>(__db) {
            @Override
            protected String createQuery() {
                // With UPDATE OR ABORT, a constraint clash aborts this statement with an error
                // instead of replacing rows. The SET list keeps the insert's column order, so
                // positions 1 to 19 bind exactly as in the insertion adapter.
                return "UPDATE OR ABORT `PoiExtendedData` SET `symbol` = ?,`perimeter` = ?,`location` = ?,`geofenceId` = ?,`exposure` = ?,`editPermission` = ?,`organizationId` = ?,`severity` = ?,`color` = ?,`locationText` = ?,`id` = ?,`type` = ?,`displayName` = ?,`description` = ?,`createdBy` = ?,`creatorId` = ?,`updateBy` = ?,`creationTimestamp` = ?,`updateTimestamp` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                                final PoiExtendedData entity) {
                if (entity.getSymbol() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getSymbol());
                }
                statement.bindLong(2, entity.getPerimeter());
                final String _tmp;
                if (entity.getLocation() == null) {
                    _tmp = null;
                } else {
                    _tmp = __mapEntityConverters.coordinatesToString(entity.getLocation());
                }
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                if (entity.getGeofenceId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getGeofenceId());
                }
                final String _tmp_1;
                if (entity.getExposure() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = __mapEntityConverters.exposureToString(entity.getExposure());
                }
                if (_tmp_1 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, _tmp_1);
                }
                final String _tmp_2;
                if (entity.getEditPermission() == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = __editPermissionToString(entity.getEditPermission());
                }
                if (_tmp_2 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, _tmp_2);
                }
                if (entity.getOrganizationId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getOrganizationId());
                }
                statement.bindLong(8, entity.getSeverity());
                if (entity.getColor() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getColor());
                }
                if (entity.getLocationText() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getLocationText());
                }
                // The SET list also rewrites id at position 11, using the same value bound to the
                // WHERE clause at position 20, so the row keeps its key and is found by it.
                statement.bindString(11, entity.getId());
                if (entity.getType() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getType());
                }
                if (entity.getDisplayName() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getDisplayName());
                }
                if (entity.getDescription() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getDescription());
                }
                if (entity.getCreatedBy() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getCreatedBy());
                }
                if (entity.getCreatorId() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getCreatorId());
                }
                if (entity.getUpdateBy() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.getUpdateBy());
                }
                statement.bindLong(18, entity.getCreationTimestamp());
                statement.bindLong(19, entity.getUpdateTimestamp());
                statement.bindString(20, entity.getId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The statement has no placeholders, so the shared copy needs no binding before it
                // runs.
                final String _query = "DELETE FROM PoiExtendedData";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<? extends PoiExtendedData> data) {
        // Room's guard against making this blocking call from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // All rows go in under one transaction, so an exception partway through leaves none of
        // this call's rows in the table.
        __db.beginTransaction();
        try {
            // Each list element is bound and executed in turn on the same compiled statement.
            __insertionAdapterOfPoiExtendedData.insert(data);
            // Marking success before endTransaction is what makes it commit; without this call,
            // endTransaction rolls the work back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insert(final PoiExtendedData data) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // executeInsert returns the row id of the inserted row, or -1 when no row was
            // inserted.
            final long _result = __insertionAdapterOfPoiExtendedData.insertAndReturnId(data);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(final PoiExtendedData data) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows the DELETE removed, which is 0 when no row has
            // this entity's id.
            final int _total = __deletionAdapterOfPoiExtendedData.handle(data);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(final PoiExtendedData data) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The count is 0 when no row has the entity's id, which lets a caller tell an update
            // of a missing row from one that took effect.
            final int _total = __updateAdapterOfPoiExtendedData.handle(data);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateAll(final List<? extends PoiExtendedData> data) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple runs the update once per element, and all of these updates commit or
            // roll back together. This method does not pass on the total count that handleMultiple
            // returns.
            __updateAdapterOfPoiExtendedData.handleMultiple(data);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is taken before the transaction starts and released in the outer finally,
        // so it goes back to the pool even when the delete or the commit throws.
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
    public void deleteByIds(final List<String> ids) {
        __db.assertNotSuspendingTransaction();
        // The SQL is built on each call because the number of placeholders follows the list size;
        // for ids a, b and c it reads DELETE FROM PoiExtendedData WHERE id IN (?,?,?).
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM PoiExtendedData WHERE id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ids.size());
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // A fresh statement is compiled on each call, since a single shared statement could not
        // fit every list length.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Placeholders are numbered from 1, so in the example a binds to 1, b to 2 and c to 3.
        // There is no null branch, so elements must be non-null.
        for (String _item : ids) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            // The count of deleted rows is discarded, and ids that match no row have no effect.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<PoiExtendedData> getAll() {
        // SELECT * returns columns in table order, which may differ from the entity's field order,
        // so the indices below are looked up by name and the mapping does not depend on that
        // order.
        final String _sql = "SELECT * FROM PoiExtendedData";
        // Takes a pooled query object sized for zero arguments; release in the finally block hands
        // it back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The false and null arguments ask for no cursor copy and no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // getColumnIndexOrThrow throws as soon as an expected column is missing from the
            // result, for example when the table still lacks locationText.
            final int _cursorIndexOfSymbol = CursorUtil.getColumnIndexOrThrow(_cursor, "symbol");
            final int _cursorIndexOfPerimeter = CursorUtil.getColumnIndexOrThrow(_cursor, "perimeter");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
            final int _cursorIndexOfExposure = CursorUtil.getColumnIndexOrThrow(_cursor, "exposure");
            final int _cursorIndexOfEditPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "editPermission");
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
            // The list is sized from the row count, so it does not need to grow while being
            // filled.
            final List<PoiExtendedData> _result = new ArrayList<PoiExtendedData>(_cursor.getCount());
            // The cursor starts before the first row, so an empty table skips the loop and yields
            // an empty, non-null list.
            while (_cursor.moveToNext()) {
                final PoiExtendedData _item;
                final String _tmpSymbol;
                // A NULL cell is read back as null, mirroring the bindNull branches on the write
                // side.
                if (_cursor.isNull(_cursorIndexOfSymbol)) {
                    _tmpSymbol = null;
                } else {
                    _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
                }
                // Each row gets a fresh entity filled through setters, so PoiExtendedData needs an
                // accessible no-argument constructor.
                _item = new PoiExtendedData();
                _item.setSymbol(_tmpSymbol);
                // perimeter and severity are read with getInt and no NULL check; a NULL cell there
                // reads as 0 on Android cursors.
                _item.setPerimeter(_cursor.getInt(_cursorIndexOfPerimeter));
                final List<Double> _tmpLocation;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfLocation)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfLocation);
                }
                if (_tmp == null) {
                    _tmpLocation = null;
                } else {
                    // The converter turns the stored text back into a List of Double, and a NULL
                    // cell stays null.
                    _tmpLocation = __mapEntityConverters.getLocationFromString(_tmp);
                }
                _item.setLocation(_tmpLocation);
                final String _tmpGeofenceId;
                if (_cursor.isNull(_cursorIndexOfGeofenceId)) {
                    _tmpGeofenceId = null;
                } else {
                    _tmpGeofenceId = _cursor.getString(_cursorIndexOfGeofenceId);
                }
                _item.setGeofenceId(_tmpGeofenceId);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfExposure)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfExposure);
                }
                // A NULL exposure stays null, and only non-null text goes through
                // exposureFromString.
                _item.setExposure(_tmp_1 == null ? null : __mapEntityConverters.exposureFromString(_tmp_1));
                final com.pelberen.sdk.models.entities.poi.PoiExtendedData.EditPermission _tmpEditPermission;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfEditPermission)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfEditPermission);
                }
                if (_tmp_2 == null) {
                    _tmpEditPermission = null;
                } else {
                    // Any text other than all, owner or dispatchers makes __parseEditPermission
                    // throw, which ends getAll with an exception after the finally block has
                    // closed the cursor.
                    _tmpEditPermission = __parseEditPermission(_tmp_2);
                }
                _item.setEditPermission(_tmpEditPermission);
                final String _tmpOrganizationId;
                if (_cursor.isNull(_cursorIndexOfOrganizationId)) {
                    _tmpOrganizationId = null;
                } else {
                    _tmpOrganizationId = _cursor.getString(_cursorIndexOfOrganizationId);
                }
                _item.setOrganizationId(_tmpOrganizationId);
                _item.setSeverity(_cursor.getInt(_cursorIndexOfSeverity));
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
                // id is read without a NULL check, matching the write side, which always binds a
                // string at that position.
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
                _item.setCreationTimestamp(_cursor.getInt(_cursorIndexOfCreationTimestamp));
                _item.setUpdateTimestamp(_cursor.getInt(_cursorIndexOfUpdateTimestamp));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and the pooled query are freed even when a row fails to convert.
            _cursor.close();
            _statement.release();
        }
    }

    // Maps each EditPermission constant to its lower-case name. The default branch throws for any
    // constant not listed here, so a new constant has to be added both here and in
    // __parseEditPermission, or writing it will fail.
    private String __editPermissionToString(final EditPermission _value) {
        switch (_value) {
            case all:
                return "all";
            case owner:
                return "owner";
            case dispatchers:
                return "dispatchers";
            default:
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
        }
    }

    // Reverses __editPermissionToString. Matching is exact and case-sensitive, so "Owner" or
    // "OWNER" throws IllegalArgumentException. _value must be non-null because a switch on a null
    // String throws, and getAll calls this only after its null check.
    private EditPermission __parseEditPermission(final String _value) {
        switch (_value) {
            case "all":
                return EditPermission.all;
            case "owner":
                return EditPermission.owner;
            case "dispatchers":
                return EditPermission.dispatchers;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
        }
    }

    // Returns the shared immutable empty list from Collections, so callers must not add to it.
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
