/*
 * Implements ChatConversationDao on a RoomDatabase: writes bind a ChatConversation's nine columns
 * (or only its Id) into statements set up once in the constructor, and reads map cursor rows back
 * into ChatConversation objects. Date fields pass through one shared ChatConverters instance, with
 * dateToString on write and stringToDate on read, so stored text and loaded dates depend on that
 * converter's format. Every write runs between beginTransaction, setTransactionSuccessful and
 * endTransaction, so an exception before the success mark rolls the work back. Shared statements
 * are acquired, used and released in finally so that later calls can reuse them.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelberen.sdk.models.chat.ChatConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatConversationDaoImpl implements ChatConversationDao {
    // Database that every adapter and statement is tied to; it also owns the transactions the
    // methods open and close.
    private final RoomDatabase __db;

    // INSERT OR REPLACE makes a conflicting row be replaced by the new one instead of failing the
    // insert.
    private final EntityInsertionAdapter __insertionAdapterOfChatConversation;

    // Matches on Id alone, so the other fields of the entity passed to delete have no effect.
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChatConversation;

    // Rewrites all nine columns of the row whose Id matches; OR ABORT makes a constraint conflict
    // fail the statement.
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfChatConversation;

    // Removes the ChatMessage rows of one conversation; only deleteById uses it, before removing
    // the conversation row itself.
    private final SharedSQLiteStatement __preparedStmtOfDeleteMessages;

    private final SharedSQLiteStatement __preparedStmtOfDeleteConversation;

    // Clears only ChatConversation; ChatMessage rows are left untouched by deleteAll.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // One converter instance serves the insert and update adapters and getAll.
    private final ChatConverters __chatConverters;

    // Each adapter supplies its SQL through createQuery and its parameter values through bind, so
    // the constructor only wires them to the database.
    public ChatConversationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__chatConverters=new ChatConverters();
        this.__insertionAdapterOfChatConversation = new EntityInsertionAdapter<ChatConversation>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `ChatConversation` (`Id`,`ParticipantId`,`UnreadMessages`,`DisplayName`,`ImageUri`,`LastUpdatedDate`,`FirstUpdatedDate`,`joinToMucSubDate`,`groupMembersCount`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, ChatConversation value) {
                // Bind positions 1 to 9 follow the column order in the INSERT text; changing one
                // means changing the other to match.
                if (((value.getId()) == null)) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (((value.getParticipantId()) == null)) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getParticipantId());
                }
                // UnreadMessages is bound without a null check, unlike the text columns around it.
                stmt.bindLong(3, value.getUnreadMessages());
                if (((value.getDisplayName()) == null)) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDisplayName());
                }
                if (((value.getImageUri()) == null)) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getImageUri());
                }
                final String _Tmp;
                // A null result from the converter is stored as SQL NULL instead of being passed
                // to bindString.
                _Tmp = __chatConverters.dateToString(value.getLastUpdatedDate());
                if (_Tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _Tmp);
                }
                final String _Tmp_1;
                _Tmp_1 = __chatConverters.dateToString(value.getFirstUpdatedDate());
                if (_Tmp_1 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _Tmp_1);
                }
                final String _Tmp_2;
                _Tmp_2 = __chatConverters.dateToString(value.getJoinToMucSubDate());
                if (_Tmp_2 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _Tmp_2);
                }
                // groupMembersCount is bound directly as a number with no null branch.
                stmt.bindLong(9, value.getGroupMembersCount());
            }
        };
        this.__deletionAdapterOfChatConversation = new EntityDeletionOrUpdateAdapter<ChatConversation>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `ChatConversation` WHERE `Id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, ChatConversation value) {
                // With a null Id the WHERE becomes Id = NULL, which SQL never treats as true, so
                // no row is deleted and handle returns 0.
                if (((value.getId()) == null)) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
            }
        };
        this.__updateAdapterOfChatConversation = new EntityDeletionOrUpdateAdapter<ChatConversation>(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `ChatConversation` SET `Id` = ?,`ParticipantId` = ?,`UnreadMessages` = ?,`DisplayName` = ?,`ImageUri` = ?,`LastUpdatedDate` = ?,`FirstUpdatedDate` = ?,`joinToMucSubDate` = ?,`groupMembersCount` = ? WHERE `Id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, ChatConversation value) {
                if (((value.getId()) == null)) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (((value.getParticipantId()) == null)) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getParticipantId());
                }
                stmt.bindLong(3, value.getUnreadMessages());
                if (((value.getDisplayName()) == null)) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDisplayName());
                }
                if (((value.getImageUri()) == null)) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getImageUri());
                }
                final String _Tmp;
                _Tmp = __chatConverters.dateToString(value.getLastUpdatedDate());
                if (_Tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _Tmp);
                }
                final String _Tmp_1;
                _Tmp_1 = __chatConverters.dateToString(value.getFirstUpdatedDate());
                if (_Tmp_1 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _Tmp_1);
                }
                final String _Tmp_2;
                _Tmp_2 = __chatConverters.dateToString(value.getJoinToMucSubDate());
                if (_Tmp_2 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _Tmp_2);
                }
                stmt.bindLong(9, value.getGroupMembersCount());
                // Position 10 feeds the WHERE clause with the same Id bound at position 1, so the
                // key column is rewritten to its own value.
                if (((value.getId()) == null)) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.getId());
                }
            }
        };
        this.__preparedStmtOfDeleteMessages = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _Tmp;
                // Uses the ChatConversationId column of ChatMessage to find the messages of the
                // conversation being removed.
                _Tmp = "DELETE FROM ChatMessage WHERE ChatConversationId = ?";
                return _Tmp;
            }
        };
        this.__preparedStmtOfDeleteConversation = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _Tmp;
                // Lowercase id still refers to the Id column because SQLite column names are
                // case-insensitive.
                _Tmp = "DELETE FROM ChatConversation WHERE id = ?";
                return _Tmp;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _Tmp;
                _Tmp = "DELETE FROM ChatConversation";
                return _Tmp;
            }
        };
    }

    @Override
    public long insert(final ChatConversation entity) {
        // Throws if the calling thread is inside a coroutine-based Room transaction, where these
        // blocking transaction calls must not run.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the row id that SQLite reports for the inserted row.
            long result = __insertionAdapterOfChatConversation.insertAndReturnId(entity);
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<? extends ChatConversation> entities) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // All entities go through one compiled statement inside one transaction, so a failure
            // on any element rolls back the whole list.
            __insertionAdapterOfChatConversation.insert(entities);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(final ChatConversation entity) {
        this.__db.assertNotSuspendingTransaction();
        int _total = 0;
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows changed: 1 when a row with that Id exists,
            // otherwise 0.
            _total +=__updateAdapterOfChatConversation.handle(entity);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateAll(final List<? extends ChatConversation> entities) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The row count from handleMultiple is dropped, so callers cannot tell how many rows
            // matched.
            __updateAdapterOfChatConversation.handleMultiple(entities);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int delete(final ChatConversation entity) {
        this.__db.assertNotSuspendingTransaction();
        int _total = 0;
        this.__db.beginTransaction();
        try {
            // Returns 1 when a row with the entity's Id was removed, otherwise 0.
            _total +=__deletionAdapterOfChatConversation.handle(entity);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteById(final String id) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessages.acquire();
        final SupportSQLiteStatement _stmtConversation = __preparedStmtOfDeleteConversation.acquire();
        int _argIndex = 1;
        // The same id goes into position 1 of both statements, tying the deleted messages to the
        // deleted conversation.
        _stmt.bindString(_argIndex, id);
        _stmtConversation.bindString(_argIndex, id);
        try {
            this.__db.beginTransaction();
            try {
                // Messages are deleted before the conversation, and both deletes sit in one
                // transaction, so either both take effect or neither does.
                _stmt.executeUpdateDelete();
                _stmtConversation.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            // Both statements are returned to their shared holders even when a delete throws.
            __preparedStmtOfDeleteMessages.release(_stmt);
            __preparedStmtOfDeleteConversation.release(_stmtConversation);
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
            this.__db.beginTransaction();
            try {
                // The deleted-row count is ignored; callers get no result.
                _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<ChatConversation> getAll() {
        final String _Tmp;
        _Tmp = "SELECT * FROM ChatConversation";
        // The query object is taken from a pool with zero arguments and released in finally so it
        // can be reused.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_Tmp, 0);
        this.__db.assertNotSuspendingTransaction();
        // false and null request no copy of the cursor and no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once before the loop; getColumnIndexOrThrow throws if
            // a column is missing from the result, as happens when the table schema and this code
            // disagree.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            final int _cursorIndexOfParticipantId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParticipantId");
            final int _cursorIndexOfUnreadMessages = CursorUtil.getColumnIndexOrThrow(_cursor, "UnreadMessages");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "DisplayName");
            final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageUri");
            final int _cursorIndexOfLastUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastUpdatedDate");
            final int _cursorIndexOfFirstUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "FirstUpdatedDate");
            final int _cursorIndexOfJoinToMucSubDate = CursorUtil.getColumnIndexOrThrow(_cursor, "joinToMucSubDate");
            final int _cursorIndexOfGroupMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMembersCount");
            // Sized to the cursor's row count, which avoids growing the list during the loop.
            final List<ChatConversation> _result = new ArrayList<ChatConversation>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatConversation _item;
                _item = new ChatConversation();
                final Long _Tmp_1;
                // The isNull check keeps a NULL Id as a null Long instead of turning it into 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _Tmp_1 = null;
                } else {
                    _Tmp_1 = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_Tmp_1);
                final String _Tmp_2;
                if (_cursor.isNull(_cursorIndexOfParticipantId)) {
                    _Tmp_2 = null;
                } else {
                    _Tmp_2 = _cursor.getString(_cursorIndexOfParticipantId);
                }
                _item.setParticipantId(_Tmp_2);
                final long _Tmp_3;
                // UnreadMessages is read with no isNull check.
                _Tmp_3 = _cursor.getLong(_cursorIndexOfUnreadMessages);
                _item.setUnreadMessages(_Tmp_3);
                final String _Tmp_4;
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                    _Tmp_4 = null;
                } else {
                    _Tmp_4 = _cursor.getString(_cursorIndexOfDisplayName);
                }
                _item.setDisplayName(_Tmp_4);
                final String _Tmp_5;
                if (_cursor.isNull(_cursorIndexOfImageUri)) {
                    _Tmp_5 = null;
                } else {
                    _Tmp_5 = _cursor.getString(_cursorIndexOfImageUri);
                }
                _item.setImageUri(_Tmp_5);
                final String _Tmp_6;
                if (_cursor.isNull(_cursorIndexOfLastUpdatedDate)) {
                    _Tmp_6 = null;
                } else {
                    _Tmp_6 = _cursor.getString(_cursorIndexOfLastUpdatedDate);
                }
                final java.util.Date _Tmp_7;
                // The raw text, or null for a NULL column, goes to stringToDate; whatever it
                // returns is set on the item.
                _Tmp_7 = __chatConverters.stringToDate(_Tmp_6);
                _item.setLastUpdatedDate(_Tmp_7);
                final String _Tmp_8;
                if (_cursor.isNull(_cursorIndexOfFirstUpdatedDate)) {
                    _Tmp_8 = null;
                } else {
                    _Tmp_8 = _cursor.getString(_cursorIndexOfFirstUpdatedDate);
                }
                final java.util.Date _Tmp_9;
                _Tmp_9 = __chatConverters.stringToDate(_Tmp_8);
                _item.setFirstUpdatedDate(_Tmp_9);
                final String _Tmp_10;
                if (_cursor.isNull(_cursorIndexOfJoinToMucSubDate)) {
                    _Tmp_10 = null;
                } else {
                    _Tmp_10 = _cursor.getString(_cursorIndexOfJoinToMucSubDate);
                }
                final java.util.Date _Tmp_11;
                _Tmp_11 = __chatConverters.stringToDate(_Tmp_10);
                _item.setJoinToMucSubDate(_Tmp_11);
                final int _Tmp_12;
                _Tmp_12 = _cursor.getInt(_cursorIndexOfGroupMembersCount);
                _item.setGroupMembersCount(_Tmp_12);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to the pool even when mapping a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public boolean removeConversation(String id) {
        // Runs the interface's default implementation inside one transaction
        __db.beginTransaction();
        try {
            // The default implementation receives this DAO, so the DAO methods it calls open
            // nested transactions inside this one; with Android SQLite nesting, an inner
            // endTransaction without a success mark makes the whole outer transaction roll back.
            boolean result = ChatConversationDao.DefaultImpls.removeConversation(this, id);
            __db.setTransactionSuccessful();
            return result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int countById(final String id) {
        final String _Tmp;
        // COUNT(*) yields one row even when nothing matches, so moveToFirst succeeds and the
        // result is the number of conversations with that id.
        _Tmp = "SELECT COUNT(*) FROM ChatConversation WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_Tmp, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countByParticipant(final String participantId) {
        final String _Tmp;
        // Returns the groupMembersCount stored on the first row that matches the participant, not
        // a count of rows; with several matches and no ORDER BY, SQLite decides which row comes
        // first.
        _Tmp = "SELECT groupMembersCount FROM ChatConversation WHERE ParticipantId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_Tmp, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, participantId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // When no conversation has that participant, the cursor is empty and the method
            // returns 0.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Reports an empty list, so no converter instances are provided from outside; this class
    // creates its own ChatConverters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
