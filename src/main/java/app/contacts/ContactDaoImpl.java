/*
 * Persists Contact entities in the `Contact` SQLite table through a Room database, mapping 26
 * columns to Contact properties in both directions. The constructor builds three entity adapters
 * and one shared statement that bind positional parameters in a fixed column order. The insert
 * SQL, the update SQL, each bindContact and the cursor reads in getContacts must therefore change
 * together when a column is added or reordered. Each write method runs in its own transaction that
 * commits only if no exception is thrown, while getContacts builds fresh Contact objects from a
 * cursor. One ContactMapper converts the contact type and location to and from their stored forms
 * for both reads and writes.
 */
package app.contacts;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelberen.sdk.models.contacts.Contact;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContactDaoImpl
        implements ContactRepository {

  /**
   * Database that owns every statement below; each method asserts it is not inside a suspending
   * transaction before using it.
   */
  private final RoomDatabase database;

  /**
   * Writes whole rows with INSERT OR REPLACE; used by insert and insertAll.
   */
  private final EntityInsertionAdapter<Contact> insertAdapter;

  /**
   * Deletes one row matched by id; used by delete.
   */
  private final EntityDeletionOrUpdateAdapter<Contact> deleteAdapter;

  /**
   * Rewrites all 26 columns of the row whose id matches; used by update and updateAll.
   */
  private final EntityDeletionOrUpdateAdapter<Contact> updateAdapter;

  /**
   * Compiled once and reused through acquire and release; removes all rows and is used by reload.
   */
  private final SharedSQLiteStatement clearStatement;

  /**
   * Shared by the binders below and by getContacts, so writes and reads use the same encoding for
   * type and location.
   */
  private final ContactMapper converter;
  
  /**
   * Only builds the adapters and runs no SQL; the anonymous binders read converter through this
   * instance when they bind.
   */
  public ContactDaoImpl(@NonNull final RoomDatabase database) {
    this.converter=new ContactMapper();
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<Contact>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // On a constraint conflict the existing row is replaced instead of the insert failing.
        // Parameter n takes the nth column listed, matching the order used in bindContact.
        return "INSERT OR REPLACE INTO `Contact` (`id`,`displayName`,`mapSupport`,`type`,`mutePtt`,`muteChat`,`favorite`,`role`,`department`,`shortCode`,`info`,`phone`,`email`,`enabledPttLocking`,`color`,`isPinned`,`pushToAction`,`permission`,`pttTime`,`priority`,`location`,`groupOnlyBroadcast`,`isGroupAdmin`,`isTeamLeader`,`userTypeId`,`communicationType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
                       @NonNull final Contact entity) {
        bindContact(statement, entity);
      }

      // Binds parameters 1 to 26 in the column order of the insert SQL; nullable strings become
      // SQL NULL and booleans are stored as 1 or 0.
      protected void bindContact(SupportSQLiteStatement statement,Contact contact){
        // The id is bound without a null check, so every contact written needs a non-null id.
        statement.bindString(1, contact.getId());
        if (contact.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, contact.getDisplayName());
        }
        final int _tmp = contact.isMapSupport() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final Integer _tmp_1;
        // The type is encoded only when present; a null type, or a null encoding, is stored as
        // NULL.
        if (contact.getType() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = converter.toValue(contact.getType());
        }
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        final int _tmp_2 = contact.isMutePtt() ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        final int _tmp_3 = contact.isMuteChat() ? 1 : 0;
        statement.bindLong(6, _tmp_3);
        final int _tmp_4 = contact.isFavorite() ? 1 : 0;
        statement.bindLong(7, _tmp_4);
        if (contact.getRole() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, contact.getRole());
        }
        if (contact.getDepartment() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, contact.getDepartment());
        }
        if (contact.getShortCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, contact.getShortCode());
        }
        if (contact.getInfo() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, contact.getInfo());
        }
        if (contact.getPhone() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, contact.getPhone());
        }
        if (contact.getEmail() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, contact.getEmail());
        }
        final int _tmp_5 = contact.isEnabledPttLocking() ? 1 : 0;
        statement.bindLong(14, _tmp_5);
        if (contact.getColor() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, contact.getColor());
        }
        final int _tmp_6 = contact.isPinned() ? 1 : 0;
        statement.bindLong(16, _tmp_6);
        if (contact.getPushToAction() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, contact.getPushToAction());
        }
        if (contact.getPermission() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, contact.getPermission());
        }
        // Bound directly with no null case, like priority and communicationType below.
        statement.bindLong(19, contact.getPttTime());
        statement.bindLong(20, contact.getPriority());
        // formatLocation is called even when the location is null; only a null result is stored as
        // NULL.
        final String _tmp_7 = converter.formatLocation(contact.getLocation());
        if (_tmp_7 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_7);
        }
        final int _tmp_8 = contact.isGroupOnlyBroadcast() ? 1 : 0;
        statement.bindLong(22, _tmp_8);
        final int _tmp_9 = contact.isGroupAdmin() ? 1 : 0;
        statement.bindLong(23, _tmp_9);
        final int _tmp_10 = contact.isTeamLeader() ? 1 : 0;
        statement.bindLong(24, _tmp_10);
        if (contact.getUserTypeId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, contact.getUserTypeId());
        }
        // Last parameter; the number of placeholders in the insert SQL must stay at 26.
        statement.bindLong(26, contact.getCommunicationType());
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Contact>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id is bound, so every other field of the passed contact is ignored when
        // deleting.
        return "DELETE FROM `Contact` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
                       @NonNull final Contact entity) {
        bindContact(statement, entity);
      }

      // The id fills parameter 1, the only placeholder.
      protected void bindContact(SupportSQLiteStatement statement,Contact contact){
        statement.bindString(1, contact.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Contact>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail the statement with an exception. The 27th
        // placeholder is the WHERE id, so the row is found by the contact's current id and SET
        // `id` = ? writes that same value back.
        return "UPDATE OR ABORT `Contact` SET `id` = ?,`displayName` = ?,`mapSupport` = ?,`type` = ?,`mutePtt` = ?,`muteChat` = ?,`favorite` = ?,`role` = ?,`department` = ?,`shortCode` = ?,`info` = ?,`phone` = ?,`email` = ?,`enabledPttLocking` = ?,`color` = ?,`isPinned` = ?,`pushToAction` = ?,`permission` = ?,`pttTime` = ?,`priority` = ?,`location` = ?,`groupOnlyBroadcast` = ?,`isGroupAdmin` = ?,`isTeamLeader` = ?,`userTypeId` = ?,`communicationType` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
                       @NonNull final Contact entity) {
        bindContact(statement, entity);
      }

      // Binds parameters 1 to 26 exactly as the insert binder does, then binds the id again as
      // parameter 27 for the WHERE clause.
      protected void bindContact(SupportSQLiteStatement statement,Contact contact){
        statement.bindString(1, contact.getId());
        if (contact.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, contact.getDisplayName());
        }
        final int _tmp = contact.isMapSupport() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final Integer _tmp_1;
        if (contact.getType() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = converter.toValue(contact.getType());
        }
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        final int _tmp_2 = contact.isMutePtt() ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        final int _tmp_3 = contact.isMuteChat() ? 1 : 0;
        statement.bindLong(6, _tmp_3);
        final int _tmp_4 = contact.isFavorite() ? 1 : 0;
        statement.bindLong(7, _tmp_4);
        if (contact.getRole() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, contact.getRole());
        }
        if (contact.getDepartment() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, contact.getDepartment());
        }
        if (contact.getShortCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, contact.getShortCode());
        }
        if (contact.getInfo() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, contact.getInfo());
        }
        if (contact.getPhone() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, contact.getPhone());
        }
        if (contact.getEmail() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, contact.getEmail());
        }
        final int _tmp_5 = contact.isEnabledPttLocking() ? 1 : 0;
        statement.bindLong(14, _tmp_5);
        if (contact.getColor() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, contact.getColor());
        }
        final int _tmp_6 = contact.isPinned() ? 1 : 0;
        statement.bindLong(16, _tmp_6);
        if (contact.getPushToAction() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, contact.getPushToAction());
        }
        if (contact.getPermission() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, contact.getPermission());
        }
        statement.bindLong(19, contact.getPttTime());
        statement.bindLong(20, contact.getPriority());
        final String _tmp_7 = converter.formatLocation(contact.getLocation());
        if (_tmp_7 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_7);
        }
        final int _tmp_8 = contact.isGroupOnlyBroadcast() ? 1 : 0;
        statement.bindLong(22, _tmp_8);
        final int _tmp_9 = contact.isGroupAdmin() ? 1 : 0;
        statement.bindLong(23, _tmp_9);
        final int _tmp_10 = contact.isTeamLeader() ? 1 : 0;
        statement.bindLong(24, _tmp_10);
        if (contact.getUserTypeId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, contact.getUserTypeId());
        }
        statement.bindLong(26, contact.getCommunicationType());
        // Without this binding the WHERE placeholder would hold NULL, and id = NULL matches no
        // row.
        statement.bindString(27, contact.getId());
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every row is removed.
        final String _query = "DELETE FROM Contact";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty list: this DAO requires no type-converter classes.
    return Collections.<Class<?>>emptyList();
  }

  @Override
  public ArrayList<Contact> getContactsSnapshot() {
    // Forwards to the repository interface's default implementation, passing this DAO; the result
    // comes entirely from that helper.
    return ContactRepository.DefaultImpls.getContactsSnapshot(this);
  }

  @Override
  public void updateAll(final List<? extends Contact> contacts) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.updateAdapter.handleMultiple(contacts);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Deletes every contact.
  @Override
  public void reload() {
    this.database.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the outer finally, so the shared statement
    // is returned for reuse even if the delete or commit throws.
    final SupportSQLiteStatement _stmt = this.clearStatement.acquire();
    try {
      this.database.beginTransaction();
      try {
        // The affected-row count is discarded; the table is empty afterwards, including when it
        // was already empty.
        _stmt.executeUpdateDelete();
        this.database.setTransactionSuccessful();
      } finally {
        this.database.endTransaction();
      }
    } finally {
      this.clearStatement.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<Contact> getContacts() {
    // No ORDER BY, so the list follows whatever order SQLite returns.
    final String _sql = "SELECT * FROM Contact";
    // Pooled query with zero bind arguments, released in the finally block together with the
    // cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    // The false flag asks for the live cursor rather than a copy, and null passes no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; a missing column throws here,
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfMapSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "mapSupport");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMutePtt = CursorUtil.getColumnIndexOrThrow(_cursor, "mutePtt");
      final int _cursorIndexOfMuteChat = CursorUtil.getColumnIndexOrThrow(_cursor, "muteChat");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "department");
      final int _cursorIndexOfShortCode = CursorUtil.getColumnIndexOrThrow(_cursor, "shortCode");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfEnabledPttLocking = CursorUtil.getColumnIndexOrThrow(_cursor, "enabledPttLocking");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
      final int _cursorIndexOfPushToAction = CursorUtil.getColumnIndexOrThrow(_cursor, "pushToAction");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      final int _cursorIndexOfPttTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pttTime");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfGroupOnlyBroadcast = CursorUtil.getColumnIndexOrThrow(_cursor, "groupOnlyBroadcast");
      final int _cursorIndexOfIsGroupAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupAdmin");
      final int _cursorIndexOfIsTeamLeader = CursorUtil.getColumnIndexOrThrow(_cursor, "isTeamLeader");
      final int _cursorIndexOfUserTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "userTypeId");
      final int _cursorIndexOfCommunicationType = CursorUtil.getColumnIndexOrThrow(_cursor, "communicationType");
      // Sized to the row count; an empty table gives an empty list, not null.
      final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Contact _item;
        _item = new Contact();
        final String _tmpId;
        // Unlike the other text columns, id is read without an isNull check.
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        _item.setDisplayName(_tmpDisplayName);
        final boolean _tmpMapSupport;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMapSupport);
        // Any nonzero value reads as true, so a stored 2 becomes true, matching the 1 or 0 written
        // by bindContact.
        _tmpMapSupport = _tmp != 0;
        _item.setMapSupport(_tmpMapSupport);
        final com.pelberen.sdk.models.contacts.ContactType _tmpType;
        final Integer _tmp_1;
        // A NULL type stays null; otherwise the stored integer is decoded by the converter.
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfType);
        }
        if (_tmp_1 == null) {
          _tmpType = null;
        } else {
          _tmpType = this.converter.toContactType(_tmp_1);
        }
        _item.setType(_tmpType);
        final boolean _tmpMutePtt;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMutePtt);
        _tmpMutePtt = _tmp_2 != 0;
        _item.setMutePtt(_tmpMutePtt);
        final boolean _tmpMuteChat;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfMuteChat);
        _tmpMuteChat = _tmp_3 != 0;
        _item.setMuteChat(_tmpMuteChat);
        final boolean _tmpFavorite;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _tmpFavorite = _tmp_4 != 0;
        _item.setFavorite(_tmpFavorite);
        final String _tmpRole;
        if (_cursor.isNull(_cursorIndexOfRole)) {
          _tmpRole = null;
        } else {
          _tmpRole = _cursor.getString(_cursorIndexOfRole);
        }
        _item.setRole(_tmpRole);
        final String _tmpDepartment;
        if (_cursor.isNull(_cursorIndexOfDepartment)) {
          _tmpDepartment = null;
        } else {
          _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
        }
        _item.setDepartment(_tmpDepartment);
        final String _tmpShortCode;
        if (_cursor.isNull(_cursorIndexOfShortCode)) {
          _tmpShortCode = null;
        } else {
          _tmpShortCode = _cursor.getString(_cursorIndexOfShortCode);
        }
        _item.setShortCode(_tmpShortCode);
        final String _tmpInfo;
        if (_cursor.isNull(_cursorIndexOfInfo)) {
          _tmpInfo = null;
        } else {
          _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
        }
        _item.setInfo(_tmpInfo);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        _item.setPhone(_tmpPhone);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _item.setEmail(_tmpEmail);
        final boolean _tmpEnabledPttLocking;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfEnabledPttLocking);
        _tmpEnabledPttLocking = _tmp_5 != 0;
        _item.setEnabledPttLocking(_tmpEnabledPttLocking);
        final String _tmpColor;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursor.getString(_cursorIndexOfColor);
        }
        _item.setColor(_tmpColor);
        final boolean _tmpIsPinned;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPinned);
        _tmpIsPinned = _tmp_6 != 0;
        _item.setPinned(_tmpIsPinned);
        final String _tmpPushToAction;
        if (_cursor.isNull(_cursorIndexOfPushToAction)) {
          _tmpPushToAction = null;
        } else {
          _tmpPushToAction = _cursor.getString(_cursorIndexOfPushToAction);
        }
        _item.setPushToAction(_tmpPushToAction);
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        _item.setPermission(_tmpPermission);
        final int _tmpPttTime;
        // Read with getInt and no isNull check, as are the other numeric columns.
        _tmpPttTime = _cursor.getInt(_cursorIndexOfPttTime);
        _item.setPttTime(_tmpPttTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _item.setPriority(_tmpPriority);
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfLocation);
        }
        // parseLocation is called even when the column is NULL, and then receives null.
        _item.setLocation(this.converter.parseLocation(_tmp_7));
        final boolean _tmpGroupOnlyBroadcast;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfGroupOnlyBroadcast);
        _tmpGroupOnlyBroadcast = _tmp_8 != 0;
        _item.setGroupOnlyBroadcast(_tmpGroupOnlyBroadcast);
        final boolean _tmpIsGroupAdmin;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfIsGroupAdmin);
        _tmpIsGroupAdmin = _tmp_9 != 0;
        _item.setGroupAdmin(_tmpIsGroupAdmin);
        final boolean _tmpIsTeamLeader;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfIsTeamLeader);
        _tmpIsTeamLeader = _tmp_10 != 0;
        _item.setTeamLeader(_tmpIsTeamLeader);
        final String _tmpUserTypeId;
        if (_cursor.isNull(_cursorIndexOfUserTypeId)) {
          _tmpUserTypeId = null;
        } else {
          _tmpUserTypeId = _cursor.getString(_cursorIndexOfUserTypeId);
        }
        _item.setUserTypeId(_tmpUserTypeId);
        final int _tmpCommunicationType;
        _tmpCommunicationType = _cursor.getInt(_cursorIndexOfCommunicationType);
        _item.setCommunicationType(_tmpCommunicationType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when a read throws, so the cursor is closed and the pooled query always
      // returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int delete(final Contact contact) {
    int _result = 0;
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handle returns the number of rows deleted, 0 when no stored row has that id.
      _result = this.deleteAdapter.handle(contact);
      // endTransaction in the finally block commits only after this call; if handle throws, the
      // transaction rolls back and the exception propagates.
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
    return _result;
  }

  @Override
  public long insert(final Contact contact) {
    long _result = 0;
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns the row id SQLite assigns to the written row.
      _result = this.insertAdapter.insertAndReturnId(contact);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
    return _result;
  }

  /**
   * Unlike insert, a contact whose id is not stored is not added.
   */
  @Override
  public int update(final Contact contact) {
    int _result = 0;
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Number of rows changed, 0 when no stored row has the contact's id.
      _result = this.updateAdapter.handle(contact);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
    return _result;
  }

  @Override
  public void insertAll(final List<? extends Contact> contacts) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // All inserts share one transaction, so either every contact is written or, on an exception,
      // none are.
      this.insertAdapter.insert(contacts);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Deletes the contacts whose ids are given.
  @Override
  public void fetchByIds(final List<String> ids) {
    this.database.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // With three ids the SQL becomes DELETE FROM Contact WHERE id IN (?,?,?); an empty list
    // appends no placeholders.
    _stringBuilder.append("DELETE FROM Contact WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call because the number of placeholders depends on the list size.
    final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    // Parameters are 1-based, so the first id binds to index 1.
    int _argIndex = 1;
    for (String _item : ids) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    this.database.beginTransaction();
    try {
      // One statement deletes all matching rows; ids with no stored row, and duplicate ids, have
      // no extra effect.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }
}
