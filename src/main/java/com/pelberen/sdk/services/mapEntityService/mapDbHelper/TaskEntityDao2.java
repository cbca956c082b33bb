/*
 * Stores and loads task records in one SQLite table through Room, mapping the 33 columns of each
 * TaskEntity to statement parameters on write and cursor columns on read. Fields holding nested
 * objects or lists, such as geoloc, assignees, media, users, location, dispatchers and log, are
 * turned into text by one shared MapEntityConverters instance on write and parsed back on read.
 * Each write method opens its own transaction, which commits only if setTransactionSuccessful is
 * reached, so an exception rolls the whole call back. The constructor builds every write statement
 * once so later calls reuse it. Each read acquires a pooled query, binds its argument, walks a
 * cursor and releases both in a finally block.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelberen.sdk.models.entities.AssigneeItem;
import com.pelberen.sdk.models.entities.TaskEntity;
import com.pelberen.sdk.models.entities.TaskLocation;
import com.pelberen.sdk.models.entities.TaskLogEntry;
import com.pelberen.sdk.models.entities.User;
import com.pelberen.sdk.models.interactionData.Location;
import com.pelberen.sdk.models.interactionData.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements TaskEntityDao against a single RoomDatabase. The insertion, deletion and update
 * adapters and the two shared statements all belong to this instance. Every read and write goes
 * through the same converter object, so whatever text a toString converter writes must be what the
 * matching fromString converter expects.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskEntityDao2 implements TaskEntityDao {
  // Every method runs against this database. Transactions begin and end on it, and each adapter
  // and shared statement is bound to it in the constructor.
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE. If a new row breaks a uniqueness constraint, SQLite deletes the
  // conflicting row and inserts this one instead of failing, so insert doubles as an upsert.
  private final EntityInsertionAdapter<TaskEntity> __insertionAdapterOfTaskEntity;

  // Deletes by id alone. Every other field of the entity passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<TaskEntity> __deletionAdapterOfTaskEntity;

  // Rewrites all 33 columns of the row whose id matches the entity's id. Because it uses OR ABORT,
  // a constraint violation throws and undoes that statement.
  private final EntityDeletionOrUpdateAdapter<TaskEntity> __updateAdapterOfTaskEntity;

  // A reusable DELETE keyed by a plain id string, for callers that have an id but no entity
  // object.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // A reusable DELETE with no WHERE clause, which empties the whole table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // One converter instance is shared by both bind methods and both readers. It is created here
  // rather than passed in, which is why getRequiredConverters can return an empty list.
  private final MapEntityConverters __mapEntityConverters = new MapEntityConverters();

  // Only builds the adapters and shared statements. Each holds its SQL text and is compiled
  // against the database when first acquired, so construction itself runs no query.
  public TaskEntityDao2(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskEntity = new EntityInsertionAdapter<TaskEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list fixes parameter indexes 1 to 33: geoloc is 1, id is 28 and updateBy is
        // 33. Both bind methods follow this order, and so do the update SQL and the readers'
        // column lookups. Adding or moving a column means changing all of them together.
        return "INSERT OR REPLACE INTO `TaskEntity` (`geoloc`,`resolvedTimestamp`,`startTimestamp`,`assignees`,`media`,`organizationId`,`displayName`,`updateUser`,`creationTimestamp`,`updateTimestamp`,`createdByUser`,`status`,`serialId`,`splashText`,`splashType`,`departmentId`,`reporterInfo`,`additionalInfo`,`metadata`,`location`,`communicationType`,`dispatchers`,`log`,`resolveReason`,`severity`,`color`,`locationText`,`id`,`type`,`description`,`createdBy`,`creatorId`,`updateBy`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 33 placeholders from the entity in the SQL's column order. Nullable fields go
      // through bindNull, because Android's bindString rejects a null string. The values bound
      // without a null branch (geoloc, assignees, media, id and the numeric timestamps and
      // severity) must therefore be present on every entity inserted.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final TaskEntity entity) {
        // The result of locationToString is bound without a null check. The converter must return
        // a string for whatever geoloc holds, or bindString throws before anything is written.
        statement.bindString(1, __mapEntityConverters.locationToString(entity.getGeoloc()));
        statement.bindLong(2, entity.getResolvedTimestamp());
        // startTimestamp is a boxed value. A null here becomes SQL NULL, and the reader checks
        // isNull before getInt, so the missing value stays null after a round trip instead of
        // becoming a number.
        if (entity.getStartTimestamp() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getStartTimestamp());
        }
        // Assignees and media are each stored as one text column produced by the converter.
        // Neither has a null branch, so these columns are never written as NULL by this adapter.
        statement.bindString(4, __mapEntityConverters.assigneesToString(entity.getAssignees()));
        statement.bindString(5, __mapEntityConverters.mediaToString(entity.getMedia()));
        if (entity.getOrganizationId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOrganizationId());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDisplayName());
        }
        // The User value is converted before the null check, not after. The converter decides how
        // a missing user is written, and only a null result from the converter leads to bindNull.
        final String _tmp = __mapEntityConverters.userToString(entity.getUpdateUser());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp);
        }
        // Creation and update timestamps are bound with bindLong unconditionally. The readers take
        // them back with getInt into int locals.
        statement.bindLong(9, entity.getCreationTimestamp());
        statement.bindLong(10, entity.getUpdateTimestamp());
        final String _tmp_1 = __mapEntityConverters.userToString(entity.getCreatedByUser());
        if (_tmp_1 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_1);
        }
        if (entity.getStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getStatus());
        }
        if (entity.getSerialId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getSerialId());
        }
        if (entity.getSplashText() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getSplashText());
        }
        if (entity.getSplashType() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSplashType());
        }
        if (entity.getDepartmentId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getDepartmentId());
        }
        if (entity.getReporterInfo() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getReporterInfo());
        }
        if (entity.getAdditionalInfo() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getAdditionalInfo());
        }
        if (entity.getMetadata() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getMetadata());
        }
        // The structured location has its own column at index 20, separate from geoloc at index 1.
        // The two are converted with different methods and read back independently.
        final String _tmp_2 = __mapEntityConverters.taskLocationToString(entity.getLocation());
        if (_tmp_2 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_2);
        }
        if (entity.getCommunicationType() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getCommunicationType());
        }
        // Dispatchers are written with usersToString and read with userListFromString, and the log
        // is written with historyToString and read with logListFromString. Each pair must stay
        // exact inverses, or the lists change silently on reload.
        final String _tmp_3 = __mapEntityConverters.usersToString(entity.getDispatchers());
        if (_tmp_3 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_3);
        }
        final String _tmp_4 = __mapEntityConverters.historyToString(entity.getLog());
        if (_tmp_4 == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _tmp_4);
        }
        if (entity.getResolveReason() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getResolveReason());
        }
        // severity has no null branch and sits after resolveReason, following the SQL column
        // order. On read it is applied by a setter, not passed to the constructor.
        statement.bindLong(25, entity.getSeverity());
        if (entity.getColor() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getColor());
        }
        if (entity.getLocationText() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getLocationText());
        }
        // id is bound unconditionally. The same value is the key the deletion and update adapters
        // match on, so a task without an id cannot be written.
        statement.bindString(28, entity.getId());
        if (entity.getType() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getType());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getDescription());
        }
        if (entity.getCreatedBy() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getCreatedBy());
        }
        if (entity.getCreatorId() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getCreatorId());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getUpdateBy());
        }
      }
    };
    // The DELETE has exactly one placeholder, so bind supplies only the id.
    this.__deletionAdapterOfTaskEntity = new EntityDeletionOrUpdateAdapter<TaskEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `TaskEntity` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final TaskEntity entity) {
        // Only getId is used, so any entity carrying the same id deletes the same row, whatever
        // its other fields say.
        statement.bindString(1, entity.getId());
      }
    };
    // Binds placeholders 1 to 33 in the same order as the insertion adapter, then adds a 34th for
    // the WHERE clause.
    this.__updateAdapterOfTaskEntity = new EntityDeletionOrUpdateAdapter<TaskEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholders 28 and 34 both receive the entity's id. The SET writes back the same id the
        // row was found by, so an update never changes a row's key.
        return "UPDATE OR ABORT `TaskEntity` SET `geoloc` = ?,`resolvedTimestamp` = ?,`startTimestamp` = ?,`assignees` = ?,`media` = ?,`organizationId` = ?,`displayName` = ?,`updateUser` = ?,`creationTimestamp` = ?,`updateTimestamp` = ?,`createdByUser` = ?,`status` = ?,`serialId` = ?,`splashText` = ?,`splashType` = ?,`departmentId` = ?,`reporterInfo` = ?,`additionalInfo` = ?,`metadata` = ?,`location` = ?,`communicationType` = ?,`dispatchers` = ?,`log` = ?,`resolveReason` = ?,`severity` = ?,`color` = ?,`locationText` = ?,`id` = ?,`type` = ?,`description` = ?,`createdBy` = ?,`creatorId` = ?,`updateBy` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final TaskEntity entity) {
        // This binding sequence must stay identical to the insertion adapter's for indexes 1 to
        // 33. The SET list uses the same column order as the INSERT list.
        statement.bindString(1, __mapEntityConverters.locationToString(entity.getGeoloc()));
        statement.bindLong(2, entity.getResolvedTimestamp());
        if (entity.getStartTimestamp() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getStartTimestamp());
        }
        statement.bindString(4, __mapEntityConverters.assigneesToString(entity.getAssignees()));
        statement.bindString(5, __mapEntityConverters.mediaToString(entity.getMedia()));
        if (entity.getOrganizationId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOrganizationId());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDisplayName());
        }
        final String _tmp = __mapEntityConverters.userToString(entity.getUpdateUser());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp);
        }
        statement.bindLong(9, entity.getCreationTimestamp());
        statement.bindLong(10, entity.getUpdateTimestamp());
        final String _tmp_1 = __mapEntityConverters.userToString(entity.getCreatedByUser());
        if (_tmp_1 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_1);
        }
        if (entity.getStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getStatus());
        }
        if (entity.getSerialId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getSerialId());
        }
        if (entity.getSplashText() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getSplashText());
        }
        if (entity.getSplashType() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSplashType());
        }
        if (entity.getDepartmentId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getDepartmentId());
        }
        if (entity.getReporterInfo() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getReporterInfo());
        }
        if (entity.getAdditionalInfo() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getAdditionalInfo());
        }
        if (entity.getMetadata() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getMetadata());
        }
        final String _tmp_2 = __mapEntityConverters.taskLocationToString(entity.getLocation());
        if (_tmp_2 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_2);
        }
        if (entity.getCommunicationType() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getCommunicationType());
        }
        final String _tmp_3 = __mapEntityConverters.usersToString(entity.getDispatchers());
        if (_tmp_3 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_3);
        }
        final String _tmp_4 = __mapEntityConverters.historyToString(entity.getLog());
        if (_tmp_4 == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _tmp_4);
        }
        if (entity.getResolveReason() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getResolveReason());
        }
        statement.bindLong(25, entity.getSeverity());
        if (entity.getColor() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getColor());
        }
        if (entity.getLocationText() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getLocationText());
        }
        statement.bindString(28, entity.getId());
        if (entity.getType() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getType());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getDescription());
        }
        if (entity.getCreatedBy() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getCreatedBy());
        }
        if (entity.getCreatorId() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getCreatorId());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getUpdateBy());
        }
        // Placeholder 34 is the WHERE key. If no stored row has this id, the statement changes
        // nothing and handle reports 0; no row is inserted in that case.
        statement.bindString(34, entity.getId());
      }
    };
    // Holds a single compiled DELETE that deleteById acquires and releases on each call, instead
    // of compiling the SQL every time.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM TaskEntity WHERE id = ?";
        return _query;
      }
    };
    // Uses the same acquire-and-release pattern as the delete-by-id statement, but binds no
    // argument.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM TaskEntity";
        return _query;
      }
    };
  }

  // Writes one task in its own transaction and returns the SQLite row id that insertAndReturnId
  // reports for the inserted row. Because the SQL is INSERT OR REPLACE, an existing conflicting
  // row is replaced rather than causing an error.
  @Override
  public long insert(final TaskEntity entity) {
    // Room's guard: it throws if this blocking call is made from inside a suspending transaction.
    // The same check comes first in every method here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfTaskEntity.insertAndReturnId(entity);
      // Marking success is what lets endTransaction commit. If insertAndReturnId throws, this line
      // is skipped and endTransaction in the finally block rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Writes all entities in one transaction. Either every row is inserted or replaced, or an
  // exception part-way through rolls all of them back. An empty list commits an empty transaction.
  @Override
  public void insertAll(final List<? extends TaskEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTaskEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows removed, as counted by handle. The count is 0 when no row has the
  // entity's id.
  @Override
  public int delete(final TaskEntity task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity's id into the shared DELETE and runs it once.
      final int _total = __deletionAdapterOfTaskEntity.handle(task);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed, which is 0 when no stored row has the entity's id. Unlike
  // insert, a missing row is not created.
  @Override
  public int update(final TaskEntity task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _total = __updateAdapterOfTaskEntity.handle(task);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Updates every task in one transaction. handleMultiple runs the update once per entity. An OR
  // ABORT failure on any of them throws before setTransactionSuccessful, so the updates already
  // made in this call are rolled back too.
  @Override
  public void updateAll(final List<? extends TaskEntity> tasks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskEntity.handleMultiple(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by a plain id and returns nothing, so the caller cannot tell whether a row existed.
  // For that, use delete with an entity, which returns a count.
  @Override
  public void deleteById(final String taskId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The outer finally returns it through
    // release whether the transaction commits or fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // The id is bound before the transaction begins. A null id is rejected by bindString here,
    // before the transaction starts.
    _stmt.bindString(_argIndex, taskId);
    try {
      // The transaction is nested inside the try whose finally releases the statement. The
      // statement is returned only after endTransaction has run.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Removes every task row with one unconditional statement in its own transaction. On an empty
  // table it simply deletes nothing.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Takes the same acquire and release path as deleteById, but there is nothing to bind.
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

  // Returns every task whose status equals the argument, in whatever order SQLite yields them,
  // since the query has no ORDER BY. Rows whose status is NULL never match, because comparing NULL
  // with == is never true. No matches gives an empty list, not null.
  @Override
  public List<TaskEntity> getByStatus(final String status) {
    // In SQLite, == is the same equality operator as =.
    final String _sql = "SELECT * FROM TaskEntity WHERE status == ?";
    // Takes a pooled query object sized for one argument. The finally block returns it to the pool
    // once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, status);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and with no cancellation signal. The cursor stays
    // open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column makes
      // getColumnIndexOrThrow throw, which means the table no longer matches these names.
      final int _cursorIndexOfGeoloc = CursorUtil.getColumnIndexOrThrow(_cursor, "geoloc");
      final int _cursorIndexOfResolvedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedTimestamp");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
      final int _cursorIndexOfAssignees = CursorUtil.getColumnIndexOrThrow(_cursor, "assignees");
      final int _cursorIndexOfMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "media");
      final int _cursorIndexOfOrganizationId = CursorUtil.getColumnIndexOrThrow(_cursor, "organizationId");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfUpdateUser = CursorUtil.getColumnIndexOrThrow(_cursor, "updateUser");
      final int _cursorIndexOfCreationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTimestamp");
      final int _cursorIndexOfUpdateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTimestamp");
      final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "createdByUser");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfSerialId = CursorUtil.getColumnIndexOrThrow(_cursor, "serialId");
      final int _cursorIndexOfSplashText = CursorUtil.getColumnIndexOrThrow(_cursor, "splashText");
      final int _cursorIndexOfSplashType = CursorUtil.getColumnIndexOrThrow(_cursor, "splashType");
      final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
      final int _cursorIndexOfReporterInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "reporterInfo");
      final int _cursorIndexOfAdditionalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalInfo");
      final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfCommunicationType = CursorUtil.getColumnIndexOrThrow(_cursor, "communicationType");
      final int _cursorIndexOfDispatchers = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatchers");
      final int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, "log");
      final int _cursorIndexOfResolveReason = CursorUtil.getColumnIndexOrThrow(_cursor, "resolveReason");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfLocationText = CursorUtil.getColumnIndexOrThrow(_cursor, "locationText");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfCreatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorId");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      // The list is sized from the row count up front, so zero rows gives an empty list rather
      // than null.
      final List<TaskEntity> _result = new ArrayList<TaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TaskEntity _item;
        final Location _tmpGeoloc;
        final String _tmp;
        // geoloc is read without an isNull check. Whatever getString yields for the column, even a
        // NULL, goes straight to locationFromString.
        _tmp = _cursor.getString(_cursorIndexOfGeoloc);
        _tmpGeoloc = __mapEntityConverters.locationFromString(_tmp);
        final int _tmpResolvedTimestamp;
        // resolvedTimestamp is read with getInt and has no null branch, matching the unconditional
        // bindLong on write.
        _tmpResolvedTimestamp = _cursor.getInt(_cursorIndexOfResolvedTimestamp);
        final Integer _tmpStartTimestamp;
        // The isNull test comes first because getInt cannot return null. Without it, a NULL
        // startTimestamp would come back as a number.
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getInt(_cursorIndexOfStartTimestamp);
        }
        final List<AssigneeItem> _tmpAssignees;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAssignees);
        // The assignee and media text is parsed by the converters with no isNull check. The write
        // side never stores NULL in these two columns.
        _tmpAssignees = __mapEntityConverters.assigneesFromString(_tmp_1);
        final List<MediaItem> _tmpMedia;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfMedia);
        _tmpMedia = __mapEntityConverters.mediaFromString(_tmp_2);
        final String _tmpOrganizationId;
        if (_cursor.isNull(_cursorIndexOfOrganizationId)) {
          _tmpOrganizationId = null;
        } else {
          _tmpOrganizationId = _cursor.getString(_cursorIndexOfOrganizationId);
        }
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final User _tmpUpdateUser;
        final String _tmp_3;
        // A NULL user column is turned into a null string and passed on, so userFromString
        // receives null for a missing user and decides what that maps to.
        if (_cursor.isNull(_cursorIndexOfUpdateUser)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdateUser);
        }
        // The same converter instance parses both updateUser and createdByUser, so one User text
        // format serves both columns.
        _tmpUpdateUser = __mapEntityConverters.userFromString(_tmp_3);
        final int _tmpCreationTimestamp;
        _tmpCreationTimestamp = _cursor.getInt(_cursorIndexOfCreationTimestamp);
        final int _tmpUpdateTimestamp;
        _tmpUpdateTimestamp = _cursor.getInt(_cursorIndexOfUpdateTimestamp);
        final User _tmpCreatedByUser;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCreatedByUser)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCreatedByUser);
        }
        _tmpCreatedByUser = __mapEntityConverters.userFromString(_tmp_4);
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final Integer _tmpSerialId;
        if (_cursor.isNull(_cursorIndexOfSerialId)) {
          _tmpSerialId = null;
        } else {
          _tmpSerialId = _cursor.getInt(_cursorIndexOfSerialId);
        }
        final String _tmpSplashText;
        if (_cursor.isNull(_cursorIndexOfSplashText)) {
          _tmpSplashText = null;
        } else {
          _tmpSplashText = _cursor.getString(_cursorIndexOfSplashText);
        }
        final String _tmpSplashType;
        if (_cursor.isNull(_cursorIndexOfSplashType)) {
          _tmpSplashType = null;
        } else {
          _tmpSplashType = _cursor.getString(_cursorIndexOfSplashType);
        }
        final String _tmpDepartmentId;
        if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
          _tmpDepartmentId = null;
        } else {
          _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
        }
        final String _tmpReporterInfo;
        if (_cursor.isNull(_cursorIndexOfReporterInfo)) {
          _tmpReporterInfo = null;
        } else {
          _tmpReporterInfo = _cursor.getString(_cursorIndexOfReporterInfo);
        }
        final String _tmpAdditionalInfo;
        if (_cursor.isNull(_cursorIndexOfAdditionalInfo)) {
          _tmpAdditionalInfo = null;
        } else {
          _tmpAdditionalInfo = _cursor.getString(_cursorIndexOfAdditionalInfo);
        }
        final String _tmpMetadata;
        if (_cursor.isNull(_cursorIndexOfMetadata)) {
          _tmpMetadata = null;
        } else {
          _tmpMetadata = _cursor.getString(_cursorIndexOfMetadata);
        }
        final TaskLocation _tmpLocation;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfLocation);
        }
        // The NULL check mirrors the write side. A null from taskLocationToString was stored as
        // NULL and comes back here as a null string for taskLocationFromString.
        _tmpLocation = __mapEntityConverters.taskLocationFromString(_tmp_5);
        final Integer _tmpCommunicationType;
        if (_cursor.isNull(_cursorIndexOfCommunicationType)) {
          _tmpCommunicationType = null;
        } else {
          _tmpCommunicationType = _cursor.getInt(_cursorIndexOfCommunicationType);
        }
        final List<User> _tmpDispatchers;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfDispatchers)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfDispatchers);
        }
        // Dispatchers are parsed with userListFromString, the counterpart of usersToString used by
        // both bind methods.
        _tmpDispatchers = __mapEntityConverters.userListFromString(_tmp_6);
        final List<TaskLogEntry> _tmpLog;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfLog)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfLog);
        }
        // The log is parsed with logListFromString, the counterpart of historyToString on write.
        _tmpLog = __mapEntityConverters.logListFromString(_tmp_7);
        final String _tmpResolveReason;
        if (_cursor.isNull(_cursorIndexOfResolveReason)) {
          _tmpResolveReason = null;
        } else {
          _tmpResolveReason = _cursor.getString(_cursorIndexOfResolveReason);
        }
        // The constructor takes the first 24 columns in table order, from geoloc through
        // resolveReason. The remaining nine, severity through updateBy, are applied by setters
        // afterwards, so TaskEntity must keep both this constructor signature and those setters.
        _item = new TaskEntity(_tmpGeoloc,_tmpResolvedTimestamp,_tmpStartTimestamp,_tmpAssignees,_tmpMedia,_tmpOrganizationId,_tmpDisplayName,_tmpUpdateUser,_tmpCreationTimestamp,_tmpUpdateTimestamp,_tmpCreatedByUser,_tmpStatus,_tmpSerialId,_tmpSplashText,_tmpSplashType,_tmpDepartmentId,_tmpReporterInfo,_tmpAdditionalInfo,_tmpMetadata,_tmpLocation,_tmpCommunicationType,_tmpDispatchers,_tmpLog,_tmpResolveReason);
        // severity is read with getInt and has no null branch, matching its unconditional bindLong
        // on write.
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
        // id is read without an isNull check. It is always bound as a string on write, so every
        // stored row has one.
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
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
        // Each row becomes a new TaskEntity. The list keeps the cursor's row order.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first and the pooled query released after. Both steps run even if
      // decoding a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the task with this id, or null when none exists. Only the first cursor row is decoded,
  // so if several rows shared the id, the rest would be ignored.
  @Override
  public TaskEntity getById(final String taskId) {
    final String _sql = "SELECT * FROM TaskEntity WHERE id = ?";
    // Uses the same pooled-query pattern as getByStatus, with one argument slot for the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, taskId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up the same way as in getByStatus. Both readers must change together
      // with the column list.
      final int _cursorIndexOfGeoloc = CursorUtil.getColumnIndexOrThrow(_cursor, "geoloc");
      final int _cursorIndexOfResolvedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedTimestamp");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
      final int _cursorIndexOfAssignees = CursorUtil.getColumnIndexOrThrow(_cursor, "assignees");
      final int _cursorIndexOfMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "media");
      final int _cursorIndexOfOrganizationId = CursorUtil.getColumnIndexOrThrow(_cursor, "organizationId");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfUpdateUser = CursorUtil.getColumnIndexOrThrow(_cursor, "updateUser");
      final int _cursorIndexOfCreationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTimestamp");
      final int _cursorIndexOfUpdateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTimestamp");
      final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "createdByUser");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfSerialId = CursorUtil.getColumnIndexOrThrow(_cursor, "serialId");
      final int _cursorIndexOfSplashText = CursorUtil.getColumnIndexOrThrow(_cursor, "splashText");
      final int _cursorIndexOfSplashType = CursorUtil.getColumnIndexOrThrow(_cursor, "splashType");
      final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
      final int _cursorIndexOfReporterInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "reporterInfo");
      final int _cursorIndexOfAdditionalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalInfo");
      final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfCommunicationType = CursorUtil.getColumnIndexOrThrow(_cursor, "communicationType");
      final int _cursorIndexOfDispatchers = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatchers");
      final int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, "log");
      final int _cursorIndexOfResolveReason = CursorUtil.getColumnIndexOrThrow(_cursor, "resolveReason");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfLocationText = CursorUtil.getColumnIndexOrThrow(_cursor, "locationText");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfCreatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorId");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final TaskEntity _result;
      // moveToFirst returns false on an empty cursor, which sends control to the null branch below
      // instead of decoding anything.
      if (_cursor.moveToFirst()) {
        final Location _tmpGeoloc;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfGeoloc);
        _tmpGeoloc = __mapEntityConverters.locationFromString(_tmp);
        final int _tmpResolvedTimestamp;
        _tmpResolvedTimestamp = _cursor.getInt(_cursorIndexOfResolvedTimestamp);
        final Integer _tmpStartTimestamp;
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getInt(_cursorIndexOfStartTimestamp);
        }
        final List<AssigneeItem> _tmpAssignees;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAssignees);
        _tmpAssignees = __mapEntityConverters.assigneesFromString(_tmp_1);
        final List<MediaItem> _tmpMedia;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfMedia);
        _tmpMedia = __mapEntityConverters.mediaFromString(_tmp_2);
        final String _tmpOrganizationId;
        if (_cursor.isNull(_cursorIndexOfOrganizationId)) {
          _tmpOrganizationId = null;
        } else {
          _tmpOrganizationId = _cursor.getString(_cursorIndexOfOrganizationId);
        }
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final User _tmpUpdateUser;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdateUser)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdateUser);
        }
        _tmpUpdateUser = __mapEntityConverters.userFromString(_tmp_3);
        final int _tmpCreationTimestamp;
        _tmpCreationTimestamp = _cursor.getInt(_cursorIndexOfCreationTimestamp);
        final int _tmpUpdateTimestamp;
        _tmpUpdateTimestamp = _cursor.getInt(_cursorIndexOfUpdateTimestamp);
        final User _tmpCreatedByUser;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCreatedByUser)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCreatedByUser);
        }
        _tmpCreatedByUser = __mapEntityConverters.userFromString(_tmp_4);
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final Integer _tmpSerialId;
        if (_cursor.isNull(_cursorIndexOfSerialId)) {
          _tmpSerialId = null;
        } else {
          _tmpSerialId = _cursor.getInt(_cursorIndexOfSerialId);
        }
        final String _tmpSplashText;
        if (_cursor.isNull(_cursorIndexOfSplashText)) {
          _tmpSplashText = null;
        } else {
          _tmpSplashText = _cursor.getString(_cursorIndexOfSplashText);
        }
        final String _tmpSplashType;
        if (_cursor.isNull(_cursorIndexOfSplashType)) {
          _tmpSplashType = null;
        } else {
          _tmpSplashType = _cursor.getString(_cursorIndexOfSplashType);
        }
        final String _tmpDepartmentId;
        if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
          _tmpDepartmentId = null;
        } else {
          _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
        }
        final String _tmpReporterInfo;
        if (_cursor.isNull(_cursorIndexOfReporterInfo)) {
          _tmpReporterInfo = null;
        } else {
          _tmpReporterInfo = _cursor.getString(_cursorIndexOfReporterInfo);
        }
        final String _tmpAdditionalInfo;
        if (_cursor.isNull(_cursorIndexOfAdditionalInfo)) {
          _tmpAdditionalInfo = null;
        } else {
          _tmpAdditionalInfo = _cursor.getString(_cursorIndexOfAdditionalInfo);
        }
        final String _tmpMetadata;
        if (_cursor.isNull(_cursorIndexOfMetadata)) {
          _tmpMetadata = null;
        } else {
          _tmpMetadata = _cursor.getString(_cursorIndexOfMetadata);
        }
        final TaskLocation _tmpLocation;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfLocation);
        }
        _tmpLocation = __mapEntityConverters.taskLocationFromString(_tmp_5);
        final Integer _tmpCommunicationType;
        if (_cursor.isNull(_cursorIndexOfCommunicationType)) {
          _tmpCommunicationType = null;
        } else {
          _tmpCommunicationType = _cursor.getInt(_cursorIndexOfCommunicationType);
        }
        final List<User> _tmpDispatchers;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfDispatchers)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfDispatchers);
        }
        _tmpDispatchers = __mapEntityConverters.userListFromString(_tmp_6);
        final List<TaskLogEntry> _tmpLog;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfLog)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfLog);
        }
        _tmpLog = __mapEntityConverters.logListFromString(_tmp_7);
        final String _tmpResolveReason;
        if (_cursor.isNull(_cursorIndexOfResolveReason)) {
          _tmpResolveReason = null;
        } else {
          _tmpResolveReason = _cursor.getString(_cursorIndexOfResolveReason);
        }
        // The split is the same as in getByStatus: 24 constructor arguments in table order, then
        // setters for severity through updateBy.
        _result = new TaskEntity(_tmpGeoloc,_tmpResolvedTimestamp,_tmpStartTimestamp,_tmpAssignees,_tmpMedia,_tmpOrganizationId,_tmpDisplayName,_tmpUpdateUser,_tmpCreationTimestamp,_tmpUpdateTimestamp,_tmpCreatedByUser,_tmpStatus,_tmpSerialId,_tmpSplashText,_tmpSplashType,_tmpDepartmentId,_tmpReporterInfo,_tmpAdditionalInfo,_tmpMetadata,_tmpLocation,_tmpCommunicationType,_tmpDispatchers,_tmpLog,_tmpResolveReason);
        _result.setSeverity(_cursor.getInt(_cursorIndexOfSeverity));
        final String _tmpColor;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursor.getString(_cursorIndexOfColor);
        }
        _result.setColor(_tmpColor);
        final String _tmpLocationText;
        if (_cursor.isNull(_cursorIndexOfLocationText)) {
          _tmpLocationText = null;
        } else {
          _tmpLocationText = _cursor.getString(_cursorIndexOfLocationText);
        }
        _result.setLocationText(_tmpLocationText);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpCreatedBy;
        if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
          _tmpCreatedBy = null;
        } else {
          _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
        }
        _result.setCreatedBy(_tmpCreatedBy);
        final String _tmpCreatorId;
        if (_cursor.isNull(_cursorIndexOfCreatorId)) {
          _tmpCreatorId = null;
        } else {
          _tmpCreatorId = _cursor.getString(_cursorIndexOfCreatorId);
        }
        _result.setCreatorId(_tmpCreatorId);
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        _result.setUpdateBy(_tmpUpdateBy);
      } else {
        // Null, not an exception, is how callers learn that no task has the requested id.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on both the found and the not-found path.
      _cursor.close();
      _statement.release();
    }
  }

  // Delegates to the interface's default implementation.
  @Override
  public List<TaskEntity> getActiveTasksForUser(final String first, final String second) {
    // Passes this DAO and both arguments, first and second, unchanged. The result comes from the
    // interface's own method body, not from a query written in this class.
    return TaskEntityDao.DefaultImpls.getActiveTasksForUser(this, first, second);
  }

  // Returns the external converter classes this DAO needs. The list is empty because the only
  // converter used is the MapEntityConverters instance created in a field above, so nothing has to
  // be supplied from outside.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
