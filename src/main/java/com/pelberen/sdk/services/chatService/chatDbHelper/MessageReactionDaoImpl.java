/*
 * Implements MessageReactionDao for rows in message_reactions, addressed by the pair of message_id
 * and sender_id. Writes bind a MessageReaction into statements set up once in the constructor, and
 * reads build reactions through the five-argument constructor, with the timestamp converted by a
 * shared ChatConverters instance. Writes run inside a begin, mark-success and end transaction so a
 * failure rolls back. Reads need a non-null timestamp after conversion; a row without one makes
 * the read throw IllegalStateException.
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

import com.pelberen.sdk.models.chat.MessageReaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageReactionDaoImpl implements MessageReactionDao {
    private final RoomDatabase __db;

    // INSERT OR REPLACE makes a row that conflicts on a constraint be replaced by the new reaction
    // instead of failing the insert.
    private final EntityInsertionAdapter __insertionAdapterOfMessageReaction;

    // Deletion uses only the message and sender ids of the entity; emoji, display name and
    // timestamp do not take part.
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessageReaction;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfMessageReaction;

    // Runs the same DELETE as the deletion adapter, but from two raw ids, so callers need no
    // MessageReaction object.
    private final SharedSQLiteStatement __preparedStmtOfDeleteBySender;

    // Clears every reaction in the table.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final ChatConverters __chatConverters;

    public MessageReactionDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__chatConverters=new ChatConverters();
        this.__insertionAdapterOfMessageReaction = new EntityInsertionAdapter<MessageReaction>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `message_reactions` (`message_id`,`sender_id`,`reaction_emoji`,`sender_display_name`,`timestamp`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, MessageReaction value) {
                // Message id, sender id and emoji are bound with no null branch, so callers have
                // to supply non-null values for all three.
                stmt.bindString(1, value.getMessageId());
                stmt.bindString(2, value.getSenderId());
                stmt.bindString(3, value.getReactionEmoji());
                if (value.getSenderDisplayName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getSenderDisplayName());
                }
                final String _Tmp;
                // The timestamp is stored as the converter's string, or as NULL when the converter
                // returns null.
                _Tmp = __chatConverters.dateToString(value.getTimestamp());
                if (_Tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _Tmp);
                }
            }
        };
        this.__deletionAdapterOfMessageReaction = new EntityDeletionOrUpdateAdapter<MessageReaction>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `message_reactions` WHERE `message_id` = ? AND `sender_id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, MessageReaction value) {
                stmt.bindString(1, value.getMessageId());
                stmt.bindString(2, value.getSenderId());
            }
        };
        this.__updateAdapterOfMessageReaction = new EntityDeletionOrUpdateAdapter<MessageReaction>(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `message_reactions` SET `message_id` = ?,`sender_id` = ?,`reaction_emoji` = ?,`sender_display_name` = ?,`timestamp` = ? WHERE `message_id` = ? AND `sender_id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, MessageReaction value) {
                stmt.bindString(1, value.getMessageId());
                stmt.bindString(2, value.getSenderId());
                stmt.bindString(3, value.getReactionEmoji());
                if (value.getSenderDisplayName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getSenderDisplayName());
                }
                final String _Tmp;
                _Tmp = __chatConverters.dateToString(value.getTimestamp());
                if (_Tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _Tmp);
                }
                // Positions 6 and 7 repeat the ids from positions 1 and 2, so in effect only
                // emoji, display name and timestamp change on the matched row.
                stmt.bindString(6, value.getMessageId());
                stmt.bindString(7, value.getSenderId());
            }
        };
        this.__preparedStmtOfDeleteBySender = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _Tmp;
                _Tmp = "DELETE FROM message_reactions WHERE message_id = ? AND sender_id = ?";
                return _Tmp;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _Tmp;
                _Tmp = "DELETE FROM message_reactions";
                return _Tmp;
            }
        };
    }

    @Override
    public long insert(final MessageReaction entity) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the row id that SQLite reports for the inserted reaction.
            long result = __insertionAdapterOfMessageReaction.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<? extends MessageReaction> entities) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The whole list is inserted in one transaction; one failing element rolls back all of
            // them.
            __insertionAdapterOfMessageReaction.insert(entities);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(final MessageReaction reaction) {
        this.__db.assertNotSuspendingTransaction();
        int _total = 0;
        this.__db.beginTransaction();
        try {
            // Returns 1 when a reaction with that message and sender exists, otherwise 0.
            _total +=__updateAdapterOfMessageReaction.handle(reaction);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateAll(final List<? extends MessageReaction> reactions) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The number of updated rows is dropped.
            __updateAdapterOfMessageReaction.handleMultiple(reactions);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int delete(final MessageReaction reaction) {
        this.__db.assertNotSuspendingTransaction();
        int _total = 0;
        this.__db.beginTransaction();
        try {
            // Returns the number of rows removed for the entity's message and sender pair.
            _total +=__deletionAdapterOfMessageReaction.handle(reaction);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int deleteByMessageAndSender(final String messageId, final String senderId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySender.acquire();
        int _argIndex = 1;
        // messageId fills the first placeholder and senderId the second, matching the WHERE order
        // message_id then sender_id.
        _stmt.bindString(_argIndex, messageId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, senderId);
        try {
            this.__db.beginTransaction();
            try {
                // Returns how many rows matched the pair, which is 0 when the sender has no
                // reaction on that message.
                final int _result = _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
                return _result;
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            // The statement is released even if the delete throws, so later calls can reuse it.
            __preparedStmtOfDeleteBySender.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
            this.__db.beginTransaction();
            try {
                // The count of removed reactions is ignored.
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
    public MessageReaction getByMessageAndSender(final String messageId, final String senderId) {
        final String _Tmp;
        // LIMIT 1 means only one row is mapped even if several share the pair.
        _Tmp = "SELECT * FROM message_reactions WHERE message_id = ? AND sender_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_Tmp, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, messageId);
        _argIndex = 2;
        _statement.bindString(_argIndex, senderId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are resolved by name; a missing column throws before any row is
            // read.
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
            final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
            final int _cursorIndexOfReactionEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_emoji");
            final int _cursorIndexOfSenderDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_display_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final MessageReaction _result;
            // Returns null when no reaction exists for that message and sender.
            if (_cursor.moveToFirst()) {
                final String _Tmp_1;
                _Tmp_1 = _cursor.getString(_cursorIndexOfMessageId);
                final String _Tmp_2;
                _Tmp_2 = _cursor.getString(_cursorIndexOfSenderId);
                final String _Tmp_3;
                _Tmp_3 = _cursor.getString(_cursorIndexOfReactionEmoji);
                final String _Tmp_4;
                if (_cursor.isNull(_cursorIndexOfSenderDisplayName)) {
                    _Tmp_4 = null;
                } else {
                    _Tmp_4 = _cursor.getString(_cursorIndexOfSenderDisplayName);
                }
                final String _Tmp_5;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _Tmp_5 = null;
                } else {
                    _Tmp_5 = _cursor.getString(_cursorIndexOfTimestamp);
                }
                final java.util.Date _Tmp_6;
                _Tmp_6 = __chatConverters.stringToDate(_Tmp_5);
                // A NULL timestamp column, or text that stringToDate turns into null, makes the
                // lookup throw instead of returning a reaction.
                if (_Tmp_6 == null) {
                    throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
                }
                _result = new MessageReaction(_Tmp_1,_Tmp_2,_Tmp_3,_Tmp_4,_Tmp_6);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<MessageReaction> getByMessage(final String messageId) {
        final String _Tmp;
        // ORDER BY sorts the stored timestamp text, so reactions come out in time order only if
        // the converter's string format sorts the same way as the dates it encodes.
        _Tmp = "SELECT * FROM message_reactions WHERE message_id = ? ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_Tmp, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, messageId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
            final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
            final int _cursorIndexOfReactionEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_emoji");
            final int _cursorIndexOfSenderDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_display_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            // Sized to the cursor's row count; an unknown messageId gives an empty list, not null.
            final List<MessageReaction> _result = new ArrayList<MessageReaction>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MessageReaction _item;
                final String _Tmp_1;
                _Tmp_1 = _cursor.getString(_cursorIndexOfMessageId);
                final String _Tmp_2;
                _Tmp_2 = _cursor.getString(_cursorIndexOfSenderId);
                final String _Tmp_3;
                _Tmp_3 = _cursor.getString(_cursorIndexOfReactionEmoji);
                final String _Tmp_4;
                if (_cursor.isNull(_cursorIndexOfSenderDisplayName)) {
                    _Tmp_4 = null;
                } else {
                    _Tmp_4 = _cursor.getString(_cursorIndexOfSenderDisplayName);
                }
                final String _Tmp_5;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _Tmp_5 = null;
                } else {
                    _Tmp_5 = _cursor.getString(_cursorIndexOfTimestamp);
                }
                final java.util.Date _Tmp_6;
                _Tmp_6 = __chatConverters.stringToDate(_Tmp_5);
                // A single row without a usable timestamp aborts the whole list with
                // IllegalStateException.
                if (_Tmp_6 == null) {
                    throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
                }
                _item = new MessageReaction(_Tmp_1,_Tmp_2,_Tmp_3,_Tmp_4,_Tmp_6);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cursor and query are released even when a row throws during mapping.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list, so no converters are provided from outside; the DAO builds its own
    // ChatConverters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
