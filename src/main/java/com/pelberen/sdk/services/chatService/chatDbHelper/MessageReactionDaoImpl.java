package com.pelberen.sdk.services.chatService.chatDbHelper;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.f0_2;
import androidx.room.h0_2;

import com.pelberen.sdk.models.chat.MessageReaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO for message_reactions. A reaction is identified by the pair message_id and sender_id:
 * delete, update and both lookups match on those two columns. Each write runs in its own
 * transaction on __db and rolls back if an exception escapes before setTransactionSuccessful.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageReactionDaoImpl implements MessageReactionDao {
    private final RoomDatabase __db;

    private final androidx.room.i_2 __insertionAdapterOfMessageReaction;

    private final androidx.room.g_2 __deletionAdapterOfMessageReaction;

    private final androidx.room.g_2 __updateAdapterOfMessageReaction;

    private final h0_2 __preparedStmtOfDeleteBySender;

    private final h0_2 __preparedStmtOfDeleteAll;

    private final ChatConverters __chatConverters;

    public MessageReactionDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__chatConverters=new ChatConverters();
        // INSERT OR REPLACE means a row conflicting on a unique or primary key is replaced rather
        // than rejected.
        this.__insertionAdapterOfMessageReaction = new androidx.room.i_2<MessageReaction>(__db) {
            @Override
            protected String e() {
                return "INSERT OR REPLACE INTO `message_reactions` (`message_id`,`sender_id`,`reaction_emoji`,`sender_display_name`,`timestamp`) VALUES (?,?,?,?,?)";
            }

            // Placeholders 1 to 5 follow the column list in the INSERT text. message_id, sender_id
            // and reaction_emoji are bound without null checks. Only sender_display_name and the
            // converted timestamp have a null branch.
            @Override
            protected void j(m6.g_2 stmt, MessageReaction value) {
                stmt.F1(1, value.getMessageId());
                stmt.F1(2, value.getSenderId());
                stmt.F1(3, value.getReactionEmoji());
                if (value.getSenderDisplayName() == null) {
                    stmt.u(4);
                } else {
                    stmt.F1(4, value.getSenderDisplayName());
                }
                final String _Tmp;
                _Tmp = __chatConverters.dateToString(value.getTimestamp());
                if (_Tmp == null) {
                    stmt.u(5);
                } else {
                    stmt.F1(5, _Tmp);
                }
            }
        };
        this.__deletionAdapterOfMessageReaction = new androidx.room.g_2<MessageReaction>(__db) {
            @Override
            protected String e() {
                return "DELETE FROM `message_reactions` WHERE `message_id` = ? AND `sender_id` = ?";
            }

            // Only the two key fields are bound. Emoji, display name and timestamp of the passed
            // reaction do not affect which row is deleted.
            @Override
            protected void j(m6.g_2 stmt, MessageReaction value) {
                stmt.F1(1, value.getMessageId());
                stmt.F1(2, value.getSenderId());
            }
        };
        // There are seven placeholders: 1 to 5 set every column, and 6 and 7 repeat message_id and
        // sender_id for the WHERE clause. For message "m1" from sender "s1", placeholders 1 and 6
        // both get "m1" and 2 and 7 both get "s1", so the key columns are rewritten to the same
        // values.
        this.__updateAdapterOfMessageReaction = new androidx.room.g_2<MessageReaction>(__db) {
            @Override
            protected String e() {
                return "UPDATE OR ABORT `message_reactions` SET `message_id` = ?,`sender_id` = ?,`reaction_emoji` = ?,`sender_display_name` = ?,`timestamp` = ? WHERE `message_id` = ? AND `sender_id` = ?";
            }

            @Override
            protected void j(m6.g_2 stmt, MessageReaction value) {
                stmt.F1(1, value.getMessageId());
                stmt.F1(2, value.getSenderId());
                stmt.F1(3, value.getReactionEmoji());
                if (value.getSenderDisplayName() == null) {
                    stmt.u(4);
                } else {
                    stmt.F1(4, value.getSenderDisplayName());
                }
                final String _Tmp;
                _Tmp = __chatConverters.dateToString(value.getTimestamp());
                if (_Tmp == null) {
                    stmt.u(5);
                } else {
                    stmt.F1(5, _Tmp);
                }
                stmt.F1(6, value.getMessageId());
                stmt.F1(7, value.getSenderId());
            }
        };
        this.__preparedStmtOfDeleteBySender = new h0_2(__db) {
            @Override
            public String e() {
                final String _Tmp;
                _Tmp = "DELETE FROM message_reactions WHERE message_id = ? AND sender_id = ?";
                return _Tmp;
            }
        };
        this.__preparedStmtOfDeleteAll = new h0_2(__db) {
            @Override
            public String e() {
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
            long result = __insertionAdapterOfMessageReaction.m(entity);
            __db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    // The whole list shares one transaction. If any reaction throws, none of the list stays
    // inserted.
    @Override
    public void insertAll(final List<? extends MessageReaction> entities) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            __insertionAdapterOfMessageReaction.k(entities);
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
            _total +=__updateAdapterOfMessageReaction.k(reaction);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    // All updates in the list commit or roll back together.
    @Override
    public void updateAll(final List<? extends MessageReaction> reactions) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            __updateAdapterOfMessageReaction.l(reactions);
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
            _total +=__deletionAdapterOfMessageReaction.k(reaction);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    // Argument order matters. messageId fills the first placeholder and senderId the second, so
    // swapping them matches a different pair or nothing.
    @Override
    public int deleteByMessageAndSender(final String messageId, final String senderId) {
        this.__db.assertNotSuspendingTransaction();
        final m6.g_2 _stmt = __preparedStmtOfDeleteBySender.b();
        int _argIndex = 1;
        _stmt.F1(_argIndex, messageId);
        _argIndex = 2;
        _stmt.F1(_argIndex, senderId);
        try {
            this.__db.beginTransaction();
            try {
                final int _result = _stmt.O();
                this.__db.setTransactionSuccessful();
                return _result;
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteBySender.h(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        final m6.g_2 _stmt = __preparedStmtOfDeleteAll.b();
        try {
            this.__db.beginTransaction();
            try {
                _stmt.O();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteAll.h(_stmt);
        }
    }

    // Returns null when no row matches the pair, and LIMIT 1 keeps the result to a single row. A
    // row whose timestamp is NULL, or converts to null, makes this throw IllegalStateException
    // instead of returning a reaction.
    @Override
    public MessageReaction getByMessageAndSender(final String messageId, final String senderId) {
        final String _Tmp;
        _Tmp = "SELECT * FROM message_reactions WHERE message_id = ? AND sender_id = ? LIMIT 1";
        final f0_2 _statement = f0_2.c(_Tmp, 2);
        int _argIndex = 1;
        _statement.F1(_argIndex, messageId);
        _argIndex = 2;
        _statement.F1(_argIndex, senderId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.a_2.h(__db, _statement, false, null);
        try {
            final int _cursorIndexOfMessageId = j6.a_2.d(_cursor, "message_id");
            final int _cursorIndexOfSenderId = j6.a_2.d(_cursor, "sender_id");
            final int _cursorIndexOfReactionEmoji = j6.a_2.d(_cursor, "reaction_emoji");
            final int _cursorIndexOfSenderDisplayName = j6.a_2.d(_cursor, "sender_display_name");
            final int _cursorIndexOfTimestamp = j6.a_2.d(_cursor, "timestamp");
            final MessageReaction _result;
            if (_cursor.moveToFirst()) {
                // The key and emoji columns are read without isNull checks, matching their
                // unchecked binds in the adapters.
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

    // Ordering is by the stored timestamp text, so results come out in time order only as far as
    // the strings from dateToString sort chronologically. No match gives an empty list.
    @Override
    public List<MessageReaction> getByMessage(final String messageId) {
        final String _Tmp;
        _Tmp = "SELECT * FROM message_reactions WHERE message_id = ? ORDER BY timestamp ASC";
        final f0_2 _statement = f0_2.c(_Tmp, 1);
        int _argIndex = 1;
        _statement.F1(_argIndex, messageId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.a_2.h(__db, _statement, false, null);
        try {
            final int _cursorIndexOfMessageId = j6.a_2.d(_cursor, "message_id");
            final int _cursorIndexOfSenderId = j6.a_2.d(_cursor, "sender_id");
            final int _cursorIndexOfReactionEmoji = j6.a_2.d(_cursor, "reaction_emoji");
            final int _cursorIndexOfSenderDisplayName = j6.a_2.d(_cursor, "sender_display_name");
            final int _cursorIndexOfTimestamp = j6.a_2.d(_cursor, "timestamp");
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
                // One row with a NULL timestamp, or one that converts to null, aborts the whole
                // call. No partial list is returned.
                if (_Tmp_6 == null) {
                    throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
                }
                _item = new MessageReaction(_Tmp_1,_Tmp_2,_Tmp_3,_Tmp_4,_Tmp_6);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the statement released on both the normal and the throwing
            // path.
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
