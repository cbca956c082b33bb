/*
 * Stores chat messages in a Room-managed SQLite table named ChatMessage and rebuilds ChatMessage
 * objects from its rows, including a nested ChatAttachment kept as sixteen flattened columns.
 * Writes go through three entity adapters (insert-or-replace, delete by Id, update by Id) and
 * through shared prepared statements for bulk updates. Every write method runs inside its own
 * transaction, so a failure part-way rolls back the whole call. Reads bind arguments into pooled
 * RoomSQLiteQuery objects, run them with DBUtil.query and copy each column into a fresh object.
 * Enum, date, list and location values pass through the single ChatConverters instance in both
 * directions. The column order in the INSERT and UPDATE strings, the binder indices and the cursor
 * readers must stay in step.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelberen.sdk.models.chat.ChatAttachment;
import com.pelberen.sdk.models.chat.ChatConversationMessageState;
import com.pelberen.sdk.models.chat.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO implementation over one RoomDatabase; all SQL, binding and row mapping for the
 * ChatMessage table sit here, and callers only see the ChatMessageDao methods.
 */
public final class ChatMessageDaoImpl implements ChatMessageDao {
    /**
     * Single converter instance used by every binder and reader. Writing and reading therefore use
     * the same conversions, so a value written through dateToString, conversationStateToInt and
     * the other to-column methods comes back through the matching from-column method.
     */
    private final ChatConverters __converters = new ChatConverters();
    /**
     * Database the adapters and statements were created against; each public method opens its
     * transactions and cursors on it.
     */
    private final RoomDatabase __db;
    /**
     * Writes a whole message, attachment included, with INSERT OR REPLACE; used by insert and
     * insertAll.
     */
    private final EntityInsertionAdapter<ChatMessage> __insertionAdapterOfChatMessage;
    /**
     * Deletes one row keyed only by the message Id; the other fields of the passed message are
     * ignored.
     */
    private final EntityDeletionOrUpdateAdapter<ChatMessage> __deletionAdapterOfChatMessage;
    /**
     * Rewrites every column of the row whose Id matches the message, binding 36 SET values plus
     * the Id for the WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<ChatMessage> __updateAdapterOfChatMessage;
    private final SharedSQLiteStatement __preparedStmtOfTrimConversation;
    /**
     * Prepared once and reused by migrateState to move every row from one State value to another.
     */
    private final SharedSQLiteStatement __preparedStmtOfMigrateState;
    /**
     * Prepared once and reused by updateUnread; it only touches rows of one conversation that are
     * currently flagged unread.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateUnread;
    /**
     * Prepared once and reused by updateStateByConversation to set one state value on every
     * message of a conversation.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateStateByConversation;
    /**
     * Prepared once and reused by deleteAll; it empties the whole table.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Builds each adapter and shared statement up front against the given database; none of them
     * compiles SQL here, they only supply query text and binding code for later use.
     */
    public ChatMessageDaoImpl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        // The insertion adapter compiles the INSERT string and calls bind once for each message it
        // writes.
        this.__insertionAdapterOfChatMessage = new EntityInsertionAdapter<ChatMessage>(roomDatabase) {

            @Override
            protected String createQuery() {
                // OR REPLACE means a row that clashes on a unique key such as Id is replaced
                // instead of raising an error, so inserting a message whose Id already exists
                // rewrites it. The 36 placeholders follow the column list left to right, and the
                // bind method below must use the same positions.
                return "INSERT OR REPLACE INTO `ChatMessage` (`Id`,`OutGoing`,`UnreadMessage`,`ChatConversationId`,`Message`,`Date`,`State`,`groupChatMarkerStatus`,`externalId`,`fromId`,`fromDisplayName`,`location`,`receiveCounter`,`displayCounter`,`isSplash`,`splashMessageState`,`threadId`,`isForward`,`affiliation`,`bodies`,`hideAttachment`,`path`,`chatAttachmentType`,`downloadUrl`,`playbackUrl`,`fileName`,`videoThumbnailUrl`,`videoThumbnailPath`,`chatAttachmentState`,`attachmentSize`,`duration`,`mediaWidth`,`mediaHeight`,`progress`,`transcript`,`transcriptionFailedDueToVoice`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, ChatMessage value) {
                // Delegates to the helper so the field-by-field binding is kept in one named
                // method.
                bindInsertMessage(stmt, value);
            }

            // Binds positions 1 to 36 in column-list order. SQLite placeholders are 1-based, so
            // position 7 is `State` and position 21 is the first attachment column
            // `hideAttachment`; inserting a column in the middle shifts every later index here, in
            // the update binder and in the readers.
            protected void bindInsertMessage(SupportSQLiteStatement sqliteStatement, ChatMessage chatMessage) {
                // A null boxed Id is bound as SQL NULL rather than unboxed, which would throw a
                // NullPointerException.
                if (chatMessage.getId() == null) {
                    sqliteStatement.bindNull(1);
                } else {
                    sqliteStatement.bindLong(1, chatMessage.getId());
                }
                // Booleans are stored as 1 or 0; the readers turn them back with getInt(...) != 0,
                // so any non-zero value reads as true.
                sqliteStatement.bindLong(2, chatMessage.isOutGoing() ? 1 : 0);
                sqliteStatement.bindLong(3, chatMessage.isUnreadMessage() ? 1 : 0);
                if (chatMessage.getChatConversationId() == null) {
                    sqliteStatement.bindNull(4);
                } else {
                    sqliteStatement.bindString(4, chatMessage.getChatConversationId());
                }
                if (chatMessage.getMessage() == null) {
                    sqliteStatement.bindNull(5);
                } else {
                    sqliteStatement.bindString(5, chatMessage.getMessage());
                }
                // The date is written as the converter's string form; getLastMessage and
                // getByStanzaId later order rows with SQLite datetime() on this stored text.
                String date = ChatMessageDaoImpl.this.__converters.dateToString(chatMessage.getDate());
                if (date == null) {
                    sqliteStatement.bindNull(6);
                } else {
                    sqliteStatement.bindString(6, date);
                }
                // The message state is stored as an integer chosen by the converter.
                // updateStateByConversation writes raw integers into the same column, so those
                // must match the numbers this converter produces.
                Integer state = ChatMessageDaoImpl.this.__converters.conversationStateToInt(chatMessage.getState());
                if (state == null) {
                    sqliteStatement.bindNull(7);
                } else {
                    sqliteStatement.bindLong(7, (long) state.intValue());
                }
                // The group chat marker status is flattened to one string by the converter and
                // parsed back by toGroupChatMarkersList on read.
                String groupStatus = ChatMessageDaoImpl.this.__converters.groupChatMarkersToString(chatMessage.getGroupChatMarkerStatus());
                if (groupStatus == null) {
                    sqliteStatement.bindNull(8);
                } else {
                    sqliteStatement.bindString(8, groupStatus);
                }
                if (chatMessage.getExternalId() == null) {
                    sqliteStatement.bindNull(9);
                } else {
                    sqliteStatement.bindString(9, chatMessage.getExternalId());
                }
                if (chatMessage.getFromId() == null) {
                    sqliteStatement.bindNull(10);
                } else {
                    sqliteStatement.bindString(10, chatMessage.getFromId());
                }
                if (chatMessage.getFromDisplayName() == null) {
                    sqliteStatement.bindNull(11);
                } else {
                    sqliteStatement.bindString(11, chatMessage.getFromDisplayName());
                }
                // The location object is kept in a single text column; a null result from the
                // converter becomes SQL NULL.
                String location = ChatMessageDaoImpl.this.__converters.locationToString(chatMessage.getLocation());
                if (location == null) {
                    sqliteStatement.bindNull(12);
                } else {
                    sqliteStatement.bindString(12, location);
                }
                // Both counters are primitive ints widened to long for binding, so they are never
                // NULL in the table.
                sqliteStatement.bindLong(13, (long) chatMessage.getReceiveCounter());
                sqliteStatement.bindLong(14, (long) chatMessage.getDisplayCounter());
                sqliteStatement.bindLong(15, chatMessage.isSplash() ? 1 : 0);
                // The splash state goes through its own int converter, separate from the message
                // state in column 7.
                Integer splashMessageState = ChatMessageDaoImpl.this.__converters.splashStateToInt(chatMessage.getSplashMessageState());
                if (splashMessageState == null) {
                    sqliteStatement.bindNull(16);
                } else {
                    sqliteStatement.bindLong(16, (long) splashMessageState.intValue());
                }
                if (chatMessage.getThreadId() == null) {
                    sqliteStatement.bindNull(17);
                } else {
                    sqliteStatement.bindString(17, chatMessage.getThreadId());
                }
                sqliteStatement.bindLong(18, chatMessage.isForward() ? 1 : 0);
                // The affiliation is stored as converter text and read back with
                // stringToMucAffiliation.
                String affiliationString = ChatMessageDaoImpl.this.__converters.mucAffiliationToString(chatMessage.getAffiliation());
                if (affiliationString == null) {
                    sqliteStatement.bindNull(19);
                } else {
                    sqliteStatement.bindString(19, affiliationString);
                }
                // All message bodies are packed into one string column; toBodies reverses this on
                // read.
                String bodies = ChatMessageDaoImpl.this.__converters.bodiesToString(chatMessage.getBodies());
                if (bodies == null) {
                    sqliteStatement.bindNull(20);
                } else {
                    sqliteStatement.bindString(20, bodies);
                }
                // The attachment has no table of its own; its fields are spread over positions 21
                // to 36 of the same row, and a missing attachment is marked by leaving all of them
                // NULL.
                ChatAttachment attachment = chatMessage.getChatAttachment();
                if (attachment != null) {
                    // hideAttachment is always bound as 0 or 1 when an attachment exists, so a
                    // stored attachment never has all sixteen columns NULL, and the readers
                    // rebuild it as non-null even when every other attachment field is empty.
                    sqliteStatement.bindLong(21, attachment.isHideAttachment() ? 1 : 0);
                    if (attachment.getPath() == null) {
                        sqliteStatement.bindNull(22);
                    } else {
                        sqliteStatement.bindString(22, attachment.getPath());
                    }
                    // The attachment type is stored as converter text, and a null result is
                    // written as NULL.
                    String type = ChatMessageDaoImpl.this.__converters.attachmentTypeToString(attachment.getChatAttachmentType());
                    if (type == null) {
                        sqliteStatement.bindNull(23);
                    } else {
                        sqliteStatement.bindString(23, type);
                    }
                    if (attachment.getDownloadUrl() == null) {
                        sqliteStatement.bindNull(24);
                    } else {
                        sqliteStatement.bindString(24, attachment.getDownloadUrl());
                    }
                    if (attachment.getPlaybackUrl() == null) {
                        sqliteStatement.bindNull(25);
                    } else {
                        sqliteStatement.bindString(25, attachment.getPlaybackUrl());
                    }
                    if (attachment.getFileName() == null) {
                        sqliteStatement.bindNull(26);
                    } else {
                        sqliteStatement.bindString(26, attachment.getFileName());
                    }
                    if (attachment.getVideoThumbnailUrl() == null) {
                        sqliteStatement.bindNull(27);
                    } else {
                        sqliteStatement.bindString(27, attachment.getVideoThumbnailUrl());
                    }
                    if (attachment.getVideoThumbnailPath() == null) {
                        sqliteStatement.bindNull(28);
                    } else {
                        sqliteStatement.bindString(28, attachment.getVideoThumbnailPath());
                    }
                    // The attachment state uses an int converter, just like the message state but
                    // with a different mapping method.
                    Integer chatAttachmentState = ChatMessageDaoImpl.this.__converters.attachmentStateToInt(attachment.getChatAttachmentState());
                    if (chatAttachmentState == null) {
                        sqliteStatement.bindNull(29);
                    } else {
                        sqliteStatement.bindLong(29, (long) chatAttachmentState.intValue());
                    }
                    // attachmentSize is already a long; duration, width and height are ints
                    // widened on the following lines.
                    sqliteStatement.bindLong(30, attachment.getAttachmentSize());
                    sqliteStatement.bindLong(31, (long) attachment.getDuration());
                    sqliteStatement.bindLong(32, (long) attachment.getMediaWidth());
                    sqliteStatement.bindLong(33, (long) attachment.getMediaHeight());
                    // Progress is a float widened to double for binding; the readers narrow it
                    // back with getFloat.
                    sqliteStatement.bindDouble(34, (double) attachment.getProgress());
                    if (attachment.getTranscript() == null) {
                        sqliteStatement.bindNull(35);
                    } else {
                        sqliteStatement.bindString(35, attachment.getTranscript());
                    }
                    // The nullable Boolean is kept as a three-way value: null stays NULL, true
                    // becomes 1 and false becomes 0, so the reader can restore all three states.
                    Integer _tmp = attachment.getTranscriptionFailedDueToVoice() == null ? null : Integer.valueOf(attachment.getTranscriptionFailedDueToVoice().booleanValue() ? 1 : 0);
                    if (_tmp == null) {
                        sqliteStatement.bindNull(36);
                    } else {
                        sqliteStatement.bindLong(36, (long) _tmp.intValue());
                    }
                } else {
                    // With no attachment, all sixteen attachment columns are bound as NULL. For
                    // example, a plain text message stores NULL in positions 21 to 36, the readers
                    // find every one NULL and set the attachment back to null.
                    sqliteStatement.bindNull(21);
                    sqliteStatement.bindNull(22);
                    sqliteStatement.bindNull(23);
                    sqliteStatement.bindNull(24);
                    sqliteStatement.bindNull(25);
                    sqliteStatement.bindNull(26);
                    sqliteStatement.bindNull(27);
                    sqliteStatement.bindNull(28);
                    sqliteStatement.bindNull(29);
                    sqliteStatement.bindNull(30);
                    sqliteStatement.bindNull(31);
                    sqliteStatement.bindNull(32);
                    sqliteStatement.bindNull(33);
                    sqliteStatement.bindNull(34);
                    sqliteStatement.bindNull(35);
                    sqliteStatement.bindNull(36);
                }
            }
        };
        // The deletion adapter reuses one compiled DELETE and binds only the Id of each message
        // passed to it.
        this.__deletionAdapterOfChatMessage = new EntityDeletionOrUpdateAdapter<ChatMessage>(roomDatabase) {

            @Override
            protected String createQuery() {
                // Rows are matched solely on Id, so a message object whose other fields are stale
                // still deletes the stored row.
                return "DELETE FROM `ChatMessage` WHERE `Id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, ChatMessage value) {
                bindDeleteMessage(stmt, value);
            }

            // Binds only the key; the message's content does not affect which row is removed.
            protected void bindDeleteMessage(SupportSQLiteStatement sqliteStatement, ChatMessage chatMessage) {
                // A null Id is bound as NULL, and `Id = NULL` is never true in SQL, so such a
                // delete affects no rows and delete returns 0.
                if (chatMessage.getId() == null) {
                    sqliteStatement.bindNull(1);
                } else {
                    sqliteStatement.bindLong(1, chatMessage.getId());
                }
            }
        };
        // The update adapter writes every column again from the object, so a field left null in
        // the object overwrites the stored value with NULL.
        this.__updateAdapterOfChatMessage = new EntityDeletionOrUpdateAdapter<ChatMessage>(roomDatabase) {

            @Override
            protected String createQuery() {
                // OR ABORT makes a constraint violation stop the statement with an exception
                // instead of replacing or skipping rows; the caller's transaction is then left
                // unmarked and rolls back. The 37th placeholder is the Id in the WHERE clause,
                // after the 36 SET values.
                return "UPDATE OR ABORT `ChatMessage` SET `Id` = ?,`OutGoing` = ?,`UnreadMessage` = ?,`ChatConversationId` = ?,`Message` = ?,`Date` = ?,`State` = ?,`groupChatMarkerStatus` = ?,`externalId` = ?,`fromId` = ?,`fromDisplayName` = ?,`location` = ?,`receiveCounter` = ?,`displayCounter` = ?,`isSplash` = ?,`splashMessageState` = ?,`threadId` = ?,`isForward` = ?,`affiliation` = ?,`bodies` = ?,`hideAttachment` = ?,`path` = ?,`chatAttachmentType` = ?,`downloadUrl` = ?,`playbackUrl` = ?,`fileName` = ?,`videoThumbnailUrl` = ?,`videoThumbnailPath` = ?,`chatAttachmentState` = ?,`attachmentSize` = ?,`duration` = ?,`mediaWidth` = ?,`mediaHeight` = ?,`progress` = ?,`transcript` = ?,`transcriptionFailedDueToVoice` = ? WHERE `Id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, ChatMessage value) {
                bindUpdateMessage(stmt, value);
            }

            // Positions 1 to 36 repeat the insert binder exactly, so any change to one binder must
            // be made to the other as well; position 37 then binds the Id again for the WHERE
            // clause.
            protected void bindUpdateMessage(SupportSQLiteStatement sqliteStatement, ChatMessage chatMessage) {
                if (chatMessage.getId() == null) {
                    sqliteStatement.bindNull(1);
                } else {
                    sqliteStatement.bindLong(1, chatMessage.getId());
                }
                sqliteStatement.bindLong(2, chatMessage.isOutGoing() ? 1 : 0);
                sqliteStatement.bindLong(3, chatMessage.isUnreadMessage() ? 1 : 0);
                if (chatMessage.getChatConversationId() == null) {
                    sqliteStatement.bindNull(4);
                } else {
                    sqliteStatement.bindString(4, chatMessage.getChatConversationId());
                }
                if (chatMessage.getMessage() == null) {
                    sqliteStatement.bindNull(5);
                } else {
                    sqliteStatement.bindString(5, chatMessage.getMessage());
                }
                String date = ChatMessageDaoImpl.this.__converters.dateToString(chatMessage.getDate());
                if (date == null) {
                    sqliteStatement.bindNull(6);
                } else {
                    sqliteStatement.bindString(6, date);
                }
                Integer state = ChatMessageDaoImpl.this.__converters.conversationStateToInt(chatMessage.getState());
                if (state == null) {
                    sqliteStatement.bindNull(7);
                } else {
                    sqliteStatement.bindLong(7, (long) state.intValue());
                }
                String groupStatus = ChatMessageDaoImpl.this.__converters.groupChatMarkersToString(chatMessage.getGroupChatMarkerStatus());
                if (groupStatus == null) {
                    sqliteStatement.bindNull(8);
                } else {
                    sqliteStatement.bindString(8, groupStatus);
                }
                if (chatMessage.getExternalId() == null) {
                    sqliteStatement.bindNull(9);
                } else {
                    sqliteStatement.bindString(9, chatMessage.getExternalId());
                }
                if (chatMessage.getFromId() == null) {
                    sqliteStatement.bindNull(10);
                } else {
                    sqliteStatement.bindString(10, chatMessage.getFromId());
                }
                if (chatMessage.getFromDisplayName() == null) {
                    sqliteStatement.bindNull(11);
                } else {
                    sqliteStatement.bindString(11, chatMessage.getFromDisplayName());
                }
                String location = ChatMessageDaoImpl.this.__converters.locationToString(chatMessage.getLocation());
                if (location == null) {
                    sqliteStatement.bindNull(12);
                } else {
                    sqliteStatement.bindString(12, location);
                }
                sqliteStatement.bindLong(13, (long) chatMessage.getReceiveCounter());
                sqliteStatement.bindLong(14, (long) chatMessage.getDisplayCounter());
                sqliteStatement.bindLong(15, chatMessage.isSplash() ? 1 : 0);
                Integer splashMessageState = ChatMessageDaoImpl.this.__converters.splashStateToInt(chatMessage.getSplashMessageState());
                if (splashMessageState == null) {
                    sqliteStatement.bindNull(16);
                } else {
                    sqliteStatement.bindLong(16, (long) splashMessageState.intValue());
                }
                if (chatMessage.getThreadId() == null) {
                    sqliteStatement.bindNull(17);
                } else {
                    sqliteStatement.bindString(17, chatMessage.getThreadId());
                }
                sqliteStatement.bindLong(18, chatMessage.isForward() ? 1 : 0);
                String affiliationString = ChatMessageDaoImpl.this.__converters.mucAffiliationToString(chatMessage.getAffiliation());
                if (affiliationString == null) {
                    sqliteStatement.bindNull(19);
                } else {
                    sqliteStatement.bindString(19, affiliationString);
                }
                String bodies = ChatMessageDaoImpl.this.__converters.bodiesToString(chatMessage.getBodies());
                if (bodies == null) {
                    sqliteStatement.bindNull(20);
                } else {
                    sqliteStatement.bindString(20, bodies);
                }
                // The attachment flattening matches the insert path, so an updated row reads back
                // the same way as an inserted one.
                ChatAttachment attachment = chatMessage.getChatAttachment();
                if (attachment != null) {
                    sqliteStatement.bindLong(21, attachment.isHideAttachment() ? 1 : 0);
                    if (attachment.getPath() == null) {
                        sqliteStatement.bindNull(22);
                    } else {
                        sqliteStatement.bindString(22, attachment.getPath());
                    }
                    String type = ChatMessageDaoImpl.this.__converters.attachmentTypeToString(attachment.getChatAttachmentType());
                    if (type == null) {
                        sqliteStatement.bindNull(23);
                    } else {
                        sqliteStatement.bindString(23, type);
                    }
                    if (attachment.getDownloadUrl() == null) {
                        sqliteStatement.bindNull(24);
                    } else {
                        sqliteStatement.bindString(24, attachment.getDownloadUrl());
                    }
                    if (attachment.getPlaybackUrl() == null) {
                        sqliteStatement.bindNull(25);
                    } else {
                        sqliteStatement.bindString(25, attachment.getPlaybackUrl());
                    }
                    if (attachment.getFileName() == null) {
                        sqliteStatement.bindNull(26);
                    } else {
                        sqliteStatement.bindString(26, attachment.getFileName());
                    }
                    if (attachment.getVideoThumbnailUrl() == null) {
                        sqliteStatement.bindNull(27);
                    } else {
                        sqliteStatement.bindString(27, attachment.getVideoThumbnailUrl());
                    }
                    if (attachment.getVideoThumbnailPath() == null) {
                        sqliteStatement.bindNull(28);
                    } else {
                        sqliteStatement.bindString(28, attachment.getVideoThumbnailPath());
                    }
                    Integer chatAttachmentState = ChatMessageDaoImpl.this.__converters.attachmentStateToInt(attachment.getChatAttachmentState());
                    if (chatAttachmentState == null) {
                        sqliteStatement.bindNull(29);
                    } else {
                        sqliteStatement.bindLong(29, (long) chatAttachmentState.intValue());
                    }
                    sqliteStatement.bindLong(30, attachment.getAttachmentSize());
                    sqliteStatement.bindLong(31, (long) attachment.getDuration());
                    sqliteStatement.bindLong(32, (long) attachment.getMediaWidth());
                    sqliteStatement.bindLong(33, (long) attachment.getMediaHeight());
                    sqliteStatement.bindDouble(34, (double) attachment.getProgress());
                    if (attachment.getTranscript() == null) {
                        sqliteStatement.bindNull(35);
                    } else {
                        sqliteStatement.bindString(35, attachment.getTranscript());
                    }
                    Integer _tmp = attachment.getTranscriptionFailedDueToVoice() == null ? null : Integer.valueOf(attachment.getTranscriptionFailedDueToVoice().booleanValue() ? 1 : 0);
                    if (_tmp == null) {
                        sqliteStatement.bindNull(36);
                    } else {
                        sqliteStatement.bindLong(36, (long) _tmp.intValue());
                    }
                } else {
                    // Removing an attachment from a message and updating it clears all sixteen
                    // attachment columns, and the readers then return a null attachment.
                    sqliteStatement.bindNull(21);
                    sqliteStatement.bindNull(22);
                    sqliteStatement.bindNull(23);
                    sqliteStatement.bindNull(24);
                    sqliteStatement.bindNull(25);
                    sqliteStatement.bindNull(26);
                    sqliteStatement.bindNull(27);
                    sqliteStatement.bindNull(28);
                    sqliteStatement.bindNull(29);
                    sqliteStatement.bindNull(30);
                    sqliteStatement.bindNull(31);
                    sqliteStatement.bindNull(32);
                    sqliteStatement.bindNull(33);
                    sqliteStatement.bindNull(34);
                    sqliteStatement.bindNull(35);
                    sqliteStatement.bindNull(36);
                }
                // The same Id is bound a second time as the match key. SET and WHERE both use the
                // object's Id, so update never moves a row to a different key; a null Id matches
                // nothing and the update returns 0.
                if (chatMessage.getId() == null) {
                    sqliteStatement.bindNull(37);
                } else {
                    sqliteStatement.bindLong(37, chatMessage.getId());
                }
            }
        };
        this.__preparedStmtOfTrimConversation = new SharedSQLiteStatement(roomDatabase) {

            @Override
            public String createQuery() {
                return "DELETE FROM ChatMessage WHERE id NOT IN (SELECT id FROM ChatMessage WHERE ChatConversationId = ? ORDER BY date DESC LIMIT 50) AND id IN (SELECT id FROM ChatMessage WHERE ChatConversationId = ? ORDER BY date ASC LIMIT ?)";
            }
        };
        // Reusable statement for migrateState; its SET value comes first and its WHERE value
        // second.
        this.__preparedStmtOfMigrateState = new SharedSQLiteStatement(roomDatabase) {

            @Override
            public String createQuery() {
                // Every matching row in the table changes, across all conversations.
                return "UPDATE ChatMessage SET State = ? WHERE State = ?";
            }
        };
        // Reusable statement for updateUnread.
        this.__preparedStmtOfUpdateUnread = new SharedSQLiteStatement(roomDatabase) {

            @Override
            public String createQuery() {
                // The `UnreadMessage = 1` filter limits the update to rows that are currently
                // unread. Passing false therefore marks them read, while passing true only
                // rewrites rows that already hold 1.
                return "UPDATE ChatMessage SET UnreadMessage = ? WHERE ChatConversationId = ? AND UnreadMessage = 1";
            }
        };
        // Reusable statement for updateStateByConversation.
        this.__preparedStmtOfUpdateStateByConversation = new SharedSQLiteStatement(roomDatabase) {

            @Override
            public String createQuery() {
                // The lowercase `state` names the same column as `State`, because SQLite
                // identifiers are not case-sensitive.
                return "UPDATE ChatMessage SET state = ? WHERE ChatConversationId = ?";
            }
        };
        // Reusable statement for deleteAll.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {

            @Override
            public String createQuery() {
                // There is no WHERE clause, so every message of every conversation is removed.
                return "DELETE FROM ChatMessage";
            }
        };
    }

    /**
     * Reports that Room does not need any type converter instances passed in from outside, because
     * this class creates its own ChatConverters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public long insert(ChatMessage chatMessage) {
        // Room's guard against running this blocking call while a suspending (coroutine)
        // transaction is open on the database.
        this.__db.assertNotSuspendingTransaction();
        // The explicit transaction makes the write all-or-nothing. If anything throws before
        // setTransactionSuccessful, endTransaction in the finally block rolls it back.
        this.__db.beginTransaction();
        try {
            // insertAndReturnId binds the message through bindInsertMessage, runs the compiled
            // INSERT OR REPLACE and hands back the resulting row id.
            long _result = this.__insertionAdapterOfChatMessage.insertAndReturnId(chatMessage);
            // Marks the transaction for commit. It must come after the insert, or a failed insert
            // would still be committed by endTransaction.
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            // Runs on success and on failure alike. It commits only if the transaction was marked
            // successful, and otherwise rolls back.
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<? extends ChatMessage> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The adapter reuses one compiled statement, binding and executing it once per
            // element. An empty list starts and commits an empty transaction.
            this.__insertionAdapterOfChatMessage.insert(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(ChatMessage chatMessage) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle binds via bindUpdateMessage and returns the affected-row count from executing
            // the UPDATE.
            int _total = this.__updateAdapterOfChatMessage.handle(chatMessage);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateAll(List<? extends ChatMessage> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handleMultiple runs the same compiled UPDATE once per element; an OR ABORT failure
            // on any of them aborts the whole transaction.
            this.__updateAdapterOfChatMessage.handleMultiple(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int delete(ChatMessage chatMessage) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Binds only the Id through bindDeleteMessage before executing the DELETE.
            int _total = this.__deletionAdapterOfChatMessage.handle(chatMessage);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void migrateState(String from, String to) {
        this.__db.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement, or a new one if it is already in use;
        // it must be given back with release, which the outer finally does.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfMigrateState.acquire();
        // The arguments are bound in SQL order, not parameter order: the new value `to` fills the
        // SET placeholder and `from` fills the WHERE placeholder, so swapping these two lines
        // would reverse the migration.
        _stmt.bindString(1, to);
        _stmt.bindString(2, from);
        try {
            this.__db.beginTransaction();
            try {
                // The number of changed rows is discarded; callers cannot tell whether any row
                // matched.
                _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            // Returning the statement in the outer finally makes it reusable even when the
            // transaction throws.
            this.__preparedStmtOfMigrateState.release(_stmt);
        }
    }

    @Override
    public int updateUnread(String conversationId, boolean unread) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateUnread.acquire();
        // The boolean is stored as 1 or 0, matching how the entity binders write UnreadMessage.
        _stmt.bindLong(1, unread ? 1 : 0);
        _stmt.bindString(2, conversationId);
        try {
            this.__db.beginTransaction();
            try {
                // executeUpdateDelete returns the number of rows matched and changed by this
                // UPDATE; the count is captured before commit and returned after endTransaction.
                int _result = _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
                return _result;
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfUpdateUnread.release(_stmt);
        }
    }

    @Override
    public int updateStateByConversation(String conversationId, int newState) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateStateByConversation.acquire();
        // The int is widened to long for binding; it is stored unchanged, so getByState later
        // finds these rows only if conversationStateToInt maps its argument to this same number.
        _stmt.bindLong(1, (long) newState);
        _stmt.bindString(2, conversationId);
        try {
            this.__db.beginTransaction();
            try {
                int _result = _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
                return _result;
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfUpdateStateByConversation.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        try {
            this.__db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public ChatMessage getLastMessage(String conversationId) {
        // Rows are ranked by SQLite datetime() applied to the stored date text. datetime() yields
        // NULL for text it cannot parse, and NULLs sort last in descending order, so such rows are
        // picked only when no row has a parsable date.
        String _sql = "SELECT * FROM ChatMessage WHERE ChatConversationId = ? ORDER BY datetime(date) DESC LIMIT 1";
        // Takes a pooled query object sized for one argument; the finally block releases it back
        // to the pool.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, conversationId);
        this.__db.assertNotSuspendingTransaction();
        // The two trailing arguments ask for no cursor copy and no cancellation signal. The cursor
        // must be closed, which the finally block does.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        ChatMessage _result;
        try {
            // Column positions are looked up by name once, before reading any row; a name missing
            // from the result makes getColumnIndexOrThrow throw, which the finally still turns
            // into cursor close and statement release.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            int _cursorIndexOfOutGoing = CursorUtil.getColumnIndexOrThrow(_cursor, "OutGoing");
            int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "UnreadMessage");
            int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "ChatConversationId");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
            int _cursorIndexOfGroupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "groupChatMarkerStatus");
            int _cursorIndexOfStanzaId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalId");
            int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
            int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromDisplayName");
            int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            int _cursorIndexOfReceiveCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveCounter");
            int _cursorIndexOfDisplayCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCounter");
            int _cursorIndexOfSplashMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "isSplash");
            int _cursorIndexOfSplashMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "splashMessageState");
            int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "threadId");
            int _cursorIndexOfForward = CursorUtil.getColumnIndexOrThrow(_cursor, "isForward");
            int _cursorIndexOfAffiliation = CursorUtil.getColumnIndexOrThrow(_cursor, "affiliation");
            int _cursorIndexOfBodies = CursorUtil.getColumnIndexOrThrow(_cursor, "bodies");
            int _cursorIndexOfHideAttachment = CursorUtil.getColumnIndexOrThrow(_cursor, "hideAttachment");
            int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            int _cursorIndexOfChatAttachmentType = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentType");
            int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadUrl");
            int _cursorIndexOfPlaybackUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackUrl");
            int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
            int _cursorIndexOfVideoThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailUrl");
            int _cursorIndexOfVideoThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailPath");
            int _cursorIndexOfChatAttachmentState = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentState");
            int _cursorIndexOfAttachmentSize = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentSize");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            int _cursorIndexOfMediaWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaWidth");
            int _cursorIndexOfMediaHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaHeight");
            int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            int _cursorIndexOfTranscript = CursorUtil.getColumnIndexOrThrow(_cursor, "transcript");
            int _cursorIndexOfTranscriptionFailedDueToVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "transcriptionFailedDueToVoice");
            // Only the first row is read, and the LIMIT 1 guarantees there is at most one.
            if (_cursor.moveToFirst()) {
                ChatAttachment _tmpChatAttachment;
                // The embedded attachment is absent only when all of its columns are null
                if (_cursor.isNull(_cursorIndexOfHideAttachment) && _cursor.isNull(_cursorIndexOfPath) && _cursor.isNull(_cursorIndexOfChatAttachmentType) && _cursor.isNull(_cursorIndexOfDownloadUrl) && _cursor.isNull(_cursorIndexOfPlaybackUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfVideoThumbnailUrl) && _cursor.isNull(_cursorIndexOfVideoThumbnailPath) && _cursor.isNull(_cursorIndexOfChatAttachmentState) && _cursor.isNull(_cursorIndexOfAttachmentSize) && _cursor.isNull(_cursorIndexOfDuration) && _cursor.isNull(_cursorIndexOfMediaWidth) && _cursor.isNull(_cursorIndexOfMediaHeight) && _cursor.isNull(_cursorIndexOfProgress) && _cursor.isNull(_cursorIndexOfTranscript) && _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice)) {
                    _tmpChatAttachment = null;
                } else {
                    _tmpChatAttachment = new ChatAttachment();
                    // This and the other primitive attachment fields are read without a NULL
                    // check; the branch above has already established that at least one attachment
                    // column is non-null.
                    _tmpChatAttachment.setHideAttachment(_cursor.getInt(_cursorIndexOfHideAttachment) != 0);
                    _tmpChatAttachment.setPath(_cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath));
                    String _tmpChatAttachmentType = _cursor.isNull(_cursorIndexOfChatAttachmentType) ? null : _cursor.getString(_cursorIndexOfChatAttachmentType);
                    _tmpChatAttachment.setChatAttachmentType(this.__converters.stringToAttachmentType(_tmpChatAttachmentType));
                    _tmpChatAttachment.setDownloadUrl(_cursor.isNull(_cursorIndexOfDownloadUrl) ? null : _cursor.getString(_cursorIndexOfDownloadUrl));
                    _tmpChatAttachment.setPlaybackUrl(_cursor.isNull(_cursorIndexOfPlaybackUrl) ? null : _cursor.getString(_cursorIndexOfPlaybackUrl));
                    _tmpChatAttachment.setFileName(_cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName));
                    _tmpChatAttachment.setVideoThumbnailUrl(_cursor.isNull(_cursorIndexOfVideoThumbnailUrl) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailUrl));
                    _tmpChatAttachment.setVideoThumbnailPath(_cursor.isNull(_cursorIndexOfVideoThumbnailPath) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailPath));
                    // Nullable integers are boxed only when the column holds a value, so the
                    // converter receives null for NULL instead of 0.
                    Integer _tmpChatAttachmentState = _cursor.isNull(_cursorIndexOfChatAttachmentState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfChatAttachmentState));
                    _tmpChatAttachment.setChatAttachmentState(this.__converters.intToAttachmentState(_tmpChatAttachmentState));
                    // Size, duration, width, height and progress go straight into primitive
                    // setters, so they carry no null state of their own.
                    _tmpChatAttachment.setAttachmentSize(_cursor.getLong(_cursorIndexOfAttachmentSize));
                    _tmpChatAttachment.setDuration(_cursor.getInt(_cursorIndexOfDuration));
                    _tmpChatAttachment.setMediaWidth(_cursor.getInt(_cursorIndexOfMediaWidth));
                    _tmpChatAttachment.setMediaHeight(_cursor.getInt(_cursorIndexOfMediaHeight));
                    _tmpChatAttachment.setProgress(_cursor.getFloat(_cursorIndexOfProgress));
                    _tmpChatAttachment.setTranscript(_cursor.isNull(_cursorIndexOfTranscript) ? null : _cursor.getString(_cursorIndexOfTranscript));
                    Integer _tmpTranscriptionFailed = _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfTranscriptionFailedDueToVoice));
                    // Restores the three-way value written by the binders: NULL becomes null, 0
                    // becomes false and any other number becomes true.
                    _tmpChatAttachment.setTranscriptionFailedDueToVoice(_tmpTranscriptionFailed == null ? null : Boolean.valueOf(_tmpTranscriptionFailed.intValue() != 0));
                }
                // The message is built only after the attachment, so the already decided
                // attachment (object or null) can be attached at the end.
                _result = new ChatMessage();
                // Id stays a boxed Long so a NULL column becomes null rather than 0.
                _result.setId(_cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId)));
                _result.setOutGoing(_cursor.getInt(_cursorIndexOfOutGoing) != 0);
                _result.setUnreadMessage(_cursor.getInt(_cursorIndexOfUnread) != 0);
                _result.setChatConversationId(_cursor.isNull(_cursorIndexOfConversationId) ? null : _cursor.getString(_cursorIndexOfConversationId));
                _result.setMessage(_cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage));
                String _tmpDate = _cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getString(_cursorIndexOfDate);
                _result.setDate(this.__converters.stringToDate(_tmpDate));
                // The state integer passes through intToConversationState; a NULL column passes
                // null to the converter.
                Integer _tmpState = _cursor.isNull(_cursorIndexOfState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfState));
                _result.setState(this.__converters.intToConversationState(_tmpState));
                String _tmpGroupStatus = _cursor.isNull(_cursorIndexOfGroupStatus) ? null : _cursor.getString(_cursorIndexOfGroupStatus);
                _result.setGroupChatMarkerStatus(this.__converters.toGroupChatMarkersList(_tmpGroupStatus));
                _result.setExternalId(_cursor.isNull(_cursorIndexOfStanzaId) ? null : _cursor.getString(_cursorIndexOfStanzaId));
                _result.setFromId(_cursor.isNull(_cursorIndexOfFromId) ? null : _cursor.getString(_cursorIndexOfFromId));
                _result.setFromDisplayName(_cursor.isNull(_cursorIndexOfDisplayName) ? null : _cursor.getString(_cursorIndexOfDisplayName));
                String _tmpLocation = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
                _result.setLocation(this.__converters.stringToLocation(_tmpLocation));
                _result.setReceiveCounter(_cursor.getInt(_cursorIndexOfReceiveCounter));
                _result.setDisplayCounter(_cursor.getInt(_cursorIndexOfDisplayCounter));
                _result.setSplash(_cursor.getInt(_cursorIndexOfSplashMessage) != 0);
                Integer _tmpSplashMessageState = _cursor.isNull(_cursorIndexOfSplashMessageState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSplashMessageState));
                _result.setSplashMessageState(this.__converters.intToSplashState(_tmpSplashMessageState));
                _result.setThreadId(_cursor.isNull(_cursorIndexOfThreadId) ? null : _cursor.getString(_cursorIndexOfThreadId));
                _result.setForward(_cursor.getInt(_cursorIndexOfForward) != 0);
                String _tmpAffiliation = _cursor.isNull(_cursorIndexOfAffiliation) ? null : _cursor.getString(_cursorIndexOfAffiliation);
                _result.setAffiliation(this.__converters.stringToMucAffiliation(_tmpAffiliation));
                String _tmpBodies = _cursor.isNull(_cursorIndexOfBodies) ? null : _cursor.getString(_cursorIndexOfBodies);
                _result.setBodies(this.__converters.toBodies(_tmpBodies));
                // Attaches the attachment built above, or null when all attachment columns were
                // NULL.
                _result.setChatAttachment(_tmpChatAttachment);
            } else {
                // An empty result means no message exists for the conversation, and the method
                // returns null instead of throwing.
                _result = null;
            }
        } finally {
            // The cursor is closed and the query object returned to the pool whether mapping
            // succeeded or threw.
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public ChatMessage getById(String id) {
        // The Id arrives as a String while the entity binders store it with bindLong; a numeric
        // text such as "42" compared against an integer-affinity column is converted to 42 by
        // SQLite, but whether this column has that affinity depends on the table definition.
        String _sql = "SELECT * FROM ChatMessage WHERE id = ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, id);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        ChatMessage _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            int _cursorIndexOfOutGoing = CursorUtil.getColumnIndexOrThrow(_cursor, "OutGoing");
            int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "UnreadMessage");
            int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "ChatConversationId");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
            int _cursorIndexOfGroupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "groupChatMarkerStatus");
            int _cursorIndexOfStanzaId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalId");
            int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
            int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromDisplayName");
            int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            int _cursorIndexOfReceiveCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveCounter");
            int _cursorIndexOfDisplayCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCounter");
            int _cursorIndexOfSplashMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "isSplash");
            int _cursorIndexOfSplashMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "splashMessageState");
            int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "threadId");
            int _cursorIndexOfForward = CursorUtil.getColumnIndexOrThrow(_cursor, "isForward");
            int _cursorIndexOfAffiliation = CursorUtil.getColumnIndexOrThrow(_cursor, "affiliation");
            int _cursorIndexOfBodies = CursorUtil.getColumnIndexOrThrow(_cursor, "bodies");
            int _cursorIndexOfHideAttachment = CursorUtil.getColumnIndexOrThrow(_cursor, "hideAttachment");
            int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            int _cursorIndexOfChatAttachmentType = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentType");
            int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadUrl");
            int _cursorIndexOfPlaybackUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackUrl");
            int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
            int _cursorIndexOfVideoThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailUrl");
            int _cursorIndexOfVideoThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailPath");
            int _cursorIndexOfChatAttachmentState = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentState");
            int _cursorIndexOfAttachmentSize = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentSize");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            int _cursorIndexOfMediaWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaWidth");
            int _cursorIndexOfMediaHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaHeight");
            int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            int _cursorIndexOfTranscript = CursorUtil.getColumnIndexOrThrow(_cursor, "transcript");
            int _cursorIndexOfTranscriptionFailedDueToVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "transcriptionFailedDueToVoice");
            // At most one row is expected, since Id is the key the delete and update adapters
            // match on.
            if (_cursor.moveToFirst()) {
                ChatAttachment _tmpChatAttachment;
                // The embedded attachment is absent only when all of its columns are null
                if (_cursor.isNull(_cursorIndexOfHideAttachment) && _cursor.isNull(_cursorIndexOfPath) && _cursor.isNull(_cursorIndexOfChatAttachmentType) && _cursor.isNull(_cursorIndexOfDownloadUrl) && _cursor.isNull(_cursorIndexOfPlaybackUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfVideoThumbnailUrl) && _cursor.isNull(_cursorIndexOfVideoThumbnailPath) && _cursor.isNull(_cursorIndexOfChatAttachmentState) && _cursor.isNull(_cursorIndexOfAttachmentSize) && _cursor.isNull(_cursorIndexOfDuration) && _cursor.isNull(_cursorIndexOfMediaWidth) && _cursor.isNull(_cursorIndexOfMediaHeight) && _cursor.isNull(_cursorIndexOfProgress) && _cursor.isNull(_cursorIndexOfTranscript) && _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice)) {
                    _tmpChatAttachment = null;
                } else {
                    _tmpChatAttachment = new ChatAttachment();
                    _tmpChatAttachment.setHideAttachment(_cursor.getInt(_cursorIndexOfHideAttachment) != 0);
                    _tmpChatAttachment.setPath(_cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath));
                    String _tmpChatAttachmentType = _cursor.isNull(_cursorIndexOfChatAttachmentType) ? null : _cursor.getString(_cursorIndexOfChatAttachmentType);
                    _tmpChatAttachment.setChatAttachmentType(this.__converters.stringToAttachmentType(_tmpChatAttachmentType));
                    _tmpChatAttachment.setDownloadUrl(_cursor.isNull(_cursorIndexOfDownloadUrl) ? null : _cursor.getString(_cursorIndexOfDownloadUrl));
                    _tmpChatAttachment.setPlaybackUrl(_cursor.isNull(_cursorIndexOfPlaybackUrl) ? null : _cursor.getString(_cursorIndexOfPlaybackUrl));
                    _tmpChatAttachment.setFileName(_cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName));
                    _tmpChatAttachment.setVideoThumbnailUrl(_cursor.isNull(_cursorIndexOfVideoThumbnailUrl) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailUrl));
                    _tmpChatAttachment.setVideoThumbnailPath(_cursor.isNull(_cursorIndexOfVideoThumbnailPath) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailPath));
                    Integer _tmpChatAttachmentState = _cursor.isNull(_cursorIndexOfChatAttachmentState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfChatAttachmentState));
                    _tmpChatAttachment.setChatAttachmentState(this.__converters.intToAttachmentState(_tmpChatAttachmentState));
                    _tmpChatAttachment.setAttachmentSize(_cursor.getLong(_cursorIndexOfAttachmentSize));
                    _tmpChatAttachment.setDuration(_cursor.getInt(_cursorIndexOfDuration));
                    _tmpChatAttachment.setMediaWidth(_cursor.getInt(_cursorIndexOfMediaWidth));
                    _tmpChatAttachment.setMediaHeight(_cursor.getInt(_cursorIndexOfMediaHeight));
                    _tmpChatAttachment.setProgress(_cursor.getFloat(_cursorIndexOfProgress));
                    _tmpChatAttachment.setTranscript(_cursor.isNull(_cursorIndexOfTranscript) ? null : _cursor.getString(_cursorIndexOfTranscript));
                    Integer _tmpTranscriptionFailed = _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfTranscriptionFailedDueToVoice));
                    _tmpChatAttachment.setTranscriptionFailedDueToVoice(_tmpTranscriptionFailed == null ? null : Boolean.valueOf(_tmpTranscriptionFailed.intValue() != 0));
                }
                _result = new ChatMessage();
                _result.setId(_cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId)));
                _result.setOutGoing(_cursor.getInt(_cursorIndexOfOutGoing) != 0);
                _result.setUnreadMessage(_cursor.getInt(_cursorIndexOfUnread) != 0);
                _result.setChatConversationId(_cursor.isNull(_cursorIndexOfConversationId) ? null : _cursor.getString(_cursorIndexOfConversationId));
                _result.setMessage(_cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage));
                String _tmpDate = _cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getString(_cursorIndexOfDate);
                _result.setDate(this.__converters.stringToDate(_tmpDate));
                Integer _tmpState = _cursor.isNull(_cursorIndexOfState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfState));
                _result.setState(this.__converters.intToConversationState(_tmpState));
                String _tmpGroupStatus = _cursor.isNull(_cursorIndexOfGroupStatus) ? null : _cursor.getString(_cursorIndexOfGroupStatus);
                _result.setGroupChatMarkerStatus(this.__converters.toGroupChatMarkersList(_tmpGroupStatus));
                _result.setExternalId(_cursor.isNull(_cursorIndexOfStanzaId) ? null : _cursor.getString(_cursorIndexOfStanzaId));
                _result.setFromId(_cursor.isNull(_cursorIndexOfFromId) ? null : _cursor.getString(_cursorIndexOfFromId));
                _result.setFromDisplayName(_cursor.isNull(_cursorIndexOfDisplayName) ? null : _cursor.getString(_cursorIndexOfDisplayName));
                String _tmpLocation = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
                _result.setLocation(this.__converters.stringToLocation(_tmpLocation));
                _result.setReceiveCounter(_cursor.getInt(_cursorIndexOfReceiveCounter));
                _result.setDisplayCounter(_cursor.getInt(_cursorIndexOfDisplayCounter));
                _result.setSplash(_cursor.getInt(_cursorIndexOfSplashMessage) != 0);
                Integer _tmpSplashMessageState = _cursor.isNull(_cursorIndexOfSplashMessageState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSplashMessageState));
                _result.setSplashMessageState(this.__converters.intToSplashState(_tmpSplashMessageState));
                _result.setThreadId(_cursor.isNull(_cursorIndexOfThreadId) ? null : _cursor.getString(_cursorIndexOfThreadId));
                _result.setForward(_cursor.getInt(_cursorIndexOfForward) != 0);
                String _tmpAffiliation = _cursor.isNull(_cursorIndexOfAffiliation) ? null : _cursor.getString(_cursorIndexOfAffiliation);
                _result.setAffiliation(this.__converters.stringToMucAffiliation(_tmpAffiliation));
                String _tmpBodies = _cursor.isNull(_cursorIndexOfBodies) ? null : _cursor.getString(_cursorIndexOfBodies);
                _result.setBodies(this.__converters.toBodies(_tmpBodies));
                _result.setChatAttachment(_tmpChatAttachment);
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public ChatMessage getByStanzaId(String conversationId, String externalId) {
        // Without DESC the order is ascending, so LIMIT 1 picks the earliest datetime(date) among
        // duplicates; this is the opposite direction from getLastMessage.
        String _sql = "SELECT * FROM ChatMessage WHERE ChatConversationId = ? AND externalId = ? ORDER BY datetime(date) LIMIT 1";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindString(1, conversationId);
        _statement.bindString(2, externalId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        ChatMessage _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            int _cursorIndexOfOutGoing = CursorUtil.getColumnIndexOrThrow(_cursor, "OutGoing");
            int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "UnreadMessage");
            int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "ChatConversationId");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
            int _cursorIndexOfGroupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "groupChatMarkerStatus");
            int _cursorIndexOfStanzaId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalId");
            int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
            int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromDisplayName");
            int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            int _cursorIndexOfReceiveCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveCounter");
            int _cursorIndexOfDisplayCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCounter");
            int _cursorIndexOfSplashMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "isSplash");
            int _cursorIndexOfSplashMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "splashMessageState");
            int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "threadId");
            int _cursorIndexOfForward = CursorUtil.getColumnIndexOrThrow(_cursor, "isForward");
            int _cursorIndexOfAffiliation = CursorUtil.getColumnIndexOrThrow(_cursor, "affiliation");
            int _cursorIndexOfBodies = CursorUtil.getColumnIndexOrThrow(_cursor, "bodies");
            int _cursorIndexOfHideAttachment = CursorUtil.getColumnIndexOrThrow(_cursor, "hideAttachment");
            int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            int _cursorIndexOfChatAttachmentType = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentType");
            int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadUrl");
            int _cursorIndexOfPlaybackUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackUrl");
            int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
            int _cursorIndexOfVideoThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailUrl");
            int _cursorIndexOfVideoThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailPath");
            int _cursorIndexOfChatAttachmentState = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentState");
            int _cursorIndexOfAttachmentSize = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentSize");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            int _cursorIndexOfMediaWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaWidth");
            int _cursorIndexOfMediaHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaHeight");
            int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            int _cursorIndexOfTranscript = CursorUtil.getColumnIndexOrThrow(_cursor, "transcript");
            int _cursorIndexOfTranscriptionFailedDueToVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "transcriptionFailedDueToVoice");
            if (_cursor.moveToFirst()) {
                ChatAttachment _tmpChatAttachment;
                // The embedded attachment is absent only when all of its columns are null
                if (_cursor.isNull(_cursorIndexOfHideAttachment) && _cursor.isNull(_cursorIndexOfPath) && _cursor.isNull(_cursorIndexOfChatAttachmentType) && _cursor.isNull(_cursorIndexOfDownloadUrl) && _cursor.isNull(_cursorIndexOfPlaybackUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfVideoThumbnailUrl) && _cursor.isNull(_cursorIndexOfVideoThumbnailPath) && _cursor.isNull(_cursorIndexOfChatAttachmentState) && _cursor.isNull(_cursorIndexOfAttachmentSize) && _cursor.isNull(_cursorIndexOfDuration) && _cursor.isNull(_cursorIndexOfMediaWidth) && _cursor.isNull(_cursorIndexOfMediaHeight) && _cursor.isNull(_cursorIndexOfProgress) && _cursor.isNull(_cursorIndexOfTranscript) && _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice)) {
                    _tmpChatAttachment = null;
                } else {
                    _tmpChatAttachment = new ChatAttachment();
                    _tmpChatAttachment.setHideAttachment(_cursor.getInt(_cursorIndexOfHideAttachment) != 0);
                    _tmpChatAttachment.setPath(_cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath));
                    String _tmpChatAttachmentType = _cursor.isNull(_cursorIndexOfChatAttachmentType) ? null : _cursor.getString(_cursorIndexOfChatAttachmentType);
                    _tmpChatAttachment.setChatAttachmentType(this.__converters.stringToAttachmentType(_tmpChatAttachmentType));
                    _tmpChatAttachment.setDownloadUrl(_cursor.isNull(_cursorIndexOfDownloadUrl) ? null : _cursor.getString(_cursorIndexOfDownloadUrl));
                    _tmpChatAttachment.setPlaybackUrl(_cursor.isNull(_cursorIndexOfPlaybackUrl) ? null : _cursor.getString(_cursorIndexOfPlaybackUrl));
                    _tmpChatAttachment.setFileName(_cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName));
                    _tmpChatAttachment.setVideoThumbnailUrl(_cursor.isNull(_cursorIndexOfVideoThumbnailUrl) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailUrl));
                    _tmpChatAttachment.setVideoThumbnailPath(_cursor.isNull(_cursorIndexOfVideoThumbnailPath) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailPath));
                    Integer _tmpChatAttachmentState = _cursor.isNull(_cursorIndexOfChatAttachmentState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfChatAttachmentState));
                    _tmpChatAttachment.setChatAttachmentState(this.__converters.intToAttachmentState(_tmpChatAttachmentState));
                    _tmpChatAttachment.setAttachmentSize(_cursor.getLong(_cursorIndexOfAttachmentSize));
                    _tmpChatAttachment.setDuration(_cursor.getInt(_cursorIndexOfDuration));
                    _tmpChatAttachment.setMediaWidth(_cursor.getInt(_cursorIndexOfMediaWidth));
                    _tmpChatAttachment.setMediaHeight(_cursor.getInt(_cursorIndexOfMediaHeight));
                    _tmpChatAttachment.setProgress(_cursor.getFloat(_cursorIndexOfProgress));
                    _tmpChatAttachment.setTranscript(_cursor.isNull(_cursorIndexOfTranscript) ? null : _cursor.getString(_cursorIndexOfTranscript));
                    Integer _tmpTranscriptionFailed = _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfTranscriptionFailedDueToVoice));
                    _tmpChatAttachment.setTranscriptionFailedDueToVoice(_tmpTranscriptionFailed == null ? null : Boolean.valueOf(_tmpTranscriptionFailed.intValue() != 0));
                }
                _result = new ChatMessage();
                _result.setId(_cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId)));
                _result.setOutGoing(_cursor.getInt(_cursorIndexOfOutGoing) != 0);
                _result.setUnreadMessage(_cursor.getInt(_cursorIndexOfUnread) != 0);
                _result.setChatConversationId(_cursor.isNull(_cursorIndexOfConversationId) ? null : _cursor.getString(_cursorIndexOfConversationId));
                _result.setMessage(_cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage));
                String _tmpDate = _cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getString(_cursorIndexOfDate);
                _result.setDate(this.__converters.stringToDate(_tmpDate));
                Integer _tmpState = _cursor.isNull(_cursorIndexOfState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfState));
                _result.setState(this.__converters.intToConversationState(_tmpState));
                String _tmpGroupStatus = _cursor.isNull(_cursorIndexOfGroupStatus) ? null : _cursor.getString(_cursorIndexOfGroupStatus);
                _result.setGroupChatMarkerStatus(this.__converters.toGroupChatMarkersList(_tmpGroupStatus));
                _result.setExternalId(_cursor.isNull(_cursorIndexOfStanzaId) ? null : _cursor.getString(_cursorIndexOfStanzaId));
                _result.setFromId(_cursor.isNull(_cursorIndexOfFromId) ? null : _cursor.getString(_cursorIndexOfFromId));
                _result.setFromDisplayName(_cursor.isNull(_cursorIndexOfDisplayName) ? null : _cursor.getString(_cursorIndexOfDisplayName));
                String _tmpLocation = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
                _result.setLocation(this.__converters.stringToLocation(_tmpLocation));
                _result.setReceiveCounter(_cursor.getInt(_cursorIndexOfReceiveCounter));
                _result.setDisplayCounter(_cursor.getInt(_cursorIndexOfDisplayCounter));
                _result.setSplash(_cursor.getInt(_cursorIndexOfSplashMessage) != 0);
                Integer _tmpSplashMessageState = _cursor.isNull(_cursorIndexOfSplashMessageState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSplashMessageState));
                _result.setSplashMessageState(this.__converters.intToSplashState(_tmpSplashMessageState));
                _result.setThreadId(_cursor.isNull(_cursorIndexOfThreadId) ? null : _cursor.getString(_cursorIndexOfThreadId));
                _result.setForward(_cursor.getInt(_cursorIndexOfForward) != 0);
                String _tmpAffiliation = _cursor.isNull(_cursorIndexOfAffiliation) ? null : _cursor.getString(_cursorIndexOfAffiliation);
                _result.setAffiliation(this.__converters.stringToMucAffiliation(_tmpAffiliation));
                String _tmpBodies = _cursor.isNull(_cursorIndexOfBodies) ? null : _cursor.getString(_cursorIndexOfBodies);
                _result.setBodies(this.__converters.toBodies(_tmpBodies));
                _result.setChatAttachment(_tmpChatAttachment);
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public List<ChatMessage> getByState(ChatConversationMessageState state) {
        String _sql = "SELECT * FROM ChatMessage WHERE State = ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The enum is converted with the same converter the binders use, so the compared number
        // matches what was stored.
        Integer _tmpStateArg = this.__converters.conversationStateToInt(state);
        // If the converter yields null, NULL is bound, and `State = NULL` is never true in SQL, so
        // the result is an empty list.
        if (_tmpStateArg == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindLong(1, (long) _tmpStateArg.intValue());
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        List<ChatMessage> _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            int _cursorIndexOfOutGoing = CursorUtil.getColumnIndexOrThrow(_cursor, "OutGoing");
            int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "UnreadMessage");
            int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "ChatConversationId");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
            int _cursorIndexOfGroupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "groupChatMarkerStatus");
            int _cursorIndexOfStanzaId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalId");
            int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
            int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromDisplayName");
            int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            int _cursorIndexOfReceiveCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveCounter");
            int _cursorIndexOfDisplayCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCounter");
            int _cursorIndexOfSplashMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "isSplash");
            int _cursorIndexOfSplashMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "splashMessageState");
            int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "threadId");
            int _cursorIndexOfForward = CursorUtil.getColumnIndexOrThrow(_cursor, "isForward");
            int _cursorIndexOfAffiliation = CursorUtil.getColumnIndexOrThrow(_cursor, "affiliation");
            int _cursorIndexOfBodies = CursorUtil.getColumnIndexOrThrow(_cursor, "bodies");
            int _cursorIndexOfHideAttachment = CursorUtil.getColumnIndexOrThrow(_cursor, "hideAttachment");
            int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            int _cursorIndexOfChatAttachmentType = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentType");
            int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadUrl");
            int _cursorIndexOfPlaybackUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackUrl");
            int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
            int _cursorIndexOfVideoThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailUrl");
            int _cursorIndexOfVideoThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbnailPath");
            int _cursorIndexOfChatAttachmentState = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAttachmentState");
            int _cursorIndexOfAttachmentSize = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentSize");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            int _cursorIndexOfMediaWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaWidth");
            int _cursorIndexOfMediaHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaHeight");
            int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            int _cursorIndexOfTranscript = CursorUtil.getColumnIndexOrThrow(_cursor, "transcript");
            int _cursorIndexOfTranscriptionFailedDueToVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "transcriptionFailedDueToVoice");
            // The list is pre-sized to the row count; it is returned even when no row matches, so
            // callers get an empty list, never null.
            _result = new ArrayList<>(_cursor.getCount());
            // moveToNext starts before the first row, so every row, the first included, is visited
            // exactly once.
            while (_cursor.moveToNext()) {
                ChatAttachment _tmpChatAttachment;
                // The embedded attachment is absent only when all of its columns are null
                if (_cursor.isNull(_cursorIndexOfHideAttachment) && _cursor.isNull(_cursorIndexOfPath) && _cursor.isNull(_cursorIndexOfChatAttachmentType) && _cursor.isNull(_cursorIndexOfDownloadUrl) && _cursor.isNull(_cursorIndexOfPlaybackUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfVideoThumbnailUrl) && _cursor.isNull(_cursorIndexOfVideoThumbnailPath) && _cursor.isNull(_cursorIndexOfChatAttachmentState) && _cursor.isNull(_cursorIndexOfAttachmentSize) && _cursor.isNull(_cursorIndexOfDuration) && _cursor.isNull(_cursorIndexOfMediaWidth) && _cursor.isNull(_cursorIndexOfMediaHeight) && _cursor.isNull(_cursorIndexOfProgress) && _cursor.isNull(_cursorIndexOfTranscript) && _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice)) {
                    _tmpChatAttachment = null;
                } else {
                    _tmpChatAttachment = new ChatAttachment();
                    _tmpChatAttachment.setHideAttachment(_cursor.getInt(_cursorIndexOfHideAttachment) != 0);
                    _tmpChatAttachment.setPath(_cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath));
                    String _tmpChatAttachmentType = _cursor.isNull(_cursorIndexOfChatAttachmentType) ? null : _cursor.getString(_cursorIndexOfChatAttachmentType);
                    _tmpChatAttachment.setChatAttachmentType(this.__converters.stringToAttachmentType(_tmpChatAttachmentType));
                    _tmpChatAttachment.setDownloadUrl(_cursor.isNull(_cursorIndexOfDownloadUrl) ? null : _cursor.getString(_cursorIndexOfDownloadUrl));
                    _tmpChatAttachment.setPlaybackUrl(_cursor.isNull(_cursorIndexOfPlaybackUrl) ? null : _cursor.getString(_cursorIndexOfPlaybackUrl));
                    _tmpChatAttachment.setFileName(_cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName));
                    _tmpChatAttachment.setVideoThumbnailUrl(_cursor.isNull(_cursorIndexOfVideoThumbnailUrl) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailUrl));
                    _tmpChatAttachment.setVideoThumbnailPath(_cursor.isNull(_cursorIndexOfVideoThumbnailPath) ? null : _cursor.getString(_cursorIndexOfVideoThumbnailPath));
                    Integer _tmpChatAttachmentState = _cursor.isNull(_cursorIndexOfChatAttachmentState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfChatAttachmentState));
                    _tmpChatAttachment.setChatAttachmentState(this.__converters.intToAttachmentState(_tmpChatAttachmentState));
                    _tmpChatAttachment.setAttachmentSize(_cursor.getLong(_cursorIndexOfAttachmentSize));
                    _tmpChatAttachment.setDuration(_cursor.getInt(_cursorIndexOfDuration));
                    _tmpChatAttachment.setMediaWidth(_cursor.getInt(_cursorIndexOfMediaWidth));
                    _tmpChatAttachment.setMediaHeight(_cursor.getInt(_cursorIndexOfMediaHeight));
                    _tmpChatAttachment.setProgress(_cursor.getFloat(_cursorIndexOfProgress));
                    _tmpChatAttachment.setTranscript(_cursor.isNull(_cursorIndexOfTranscript) ? null : _cursor.getString(_cursorIndexOfTranscript));
                    Integer _tmpTranscriptionFailed = _cursor.isNull(_cursorIndexOfTranscriptionFailedDueToVoice) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfTranscriptionFailedDueToVoice));
                    _tmpChatAttachment.setTranscriptionFailedDueToVoice(_tmpTranscriptionFailed == null ? null : Boolean.valueOf(_tmpTranscriptionFailed.intValue() != 0));
                }
                // Each row gets its own new ChatMessage and ChatAttachment, so list entries share
                // no mutable objects.
                ChatMessage _item = new ChatMessage();
                _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId)));
                _item.setOutGoing(_cursor.getInt(_cursorIndexOfOutGoing) != 0);
                _item.setUnreadMessage(_cursor.getInt(_cursorIndexOfUnread) != 0);
                _item.setChatConversationId(_cursor.isNull(_cursorIndexOfConversationId) ? null : _cursor.getString(_cursorIndexOfConversationId));
                _item.setMessage(_cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage));
                String _tmpDate = _cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getString(_cursorIndexOfDate);
                _item.setDate(this.__converters.stringToDate(_tmpDate));
                Integer _tmpState = _cursor.isNull(_cursorIndexOfState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfState));
                _item.setState(this.__converters.intToConversationState(_tmpState));
                String _tmpGroupStatus = _cursor.isNull(_cursorIndexOfGroupStatus) ? null : _cursor.getString(_cursorIndexOfGroupStatus);
                _item.setGroupChatMarkerStatus(this.__converters.toGroupChatMarkersList(_tmpGroupStatus));
                _item.setExternalId(_cursor.isNull(_cursorIndexOfStanzaId) ? null : _cursor.getString(_cursorIndexOfStanzaId));
                _item.setFromId(_cursor.isNull(_cursorIndexOfFromId) ? null : _cursor.getString(_cursorIndexOfFromId));
                _item.setFromDisplayName(_cursor.isNull(_cursorIndexOfDisplayName) ? null : _cursor.getString(_cursorIndexOfDisplayName));
                String _tmpLocation = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
                _item.setLocation(this.__converters.stringToLocation(_tmpLocation));
                _item.setReceiveCounter(_cursor.getInt(_cursorIndexOfReceiveCounter));
                _item.setDisplayCounter(_cursor.getInt(_cursorIndexOfDisplayCounter));
                _item.setSplash(_cursor.getInt(_cursorIndexOfSplashMessage) != 0);
                Integer _tmpSplashMessageState = _cursor.isNull(_cursorIndexOfSplashMessageState) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSplashMessageState));
                _item.setSplashMessageState(this.__converters.intToSplashState(_tmpSplashMessageState));
                _item.setThreadId(_cursor.isNull(_cursorIndexOfThreadId) ? null : _cursor.getString(_cursorIndexOfThreadId));
                _item.setForward(_cursor.getInt(_cursorIndexOfForward) != 0);
                String _tmpAffiliation = _cursor.isNull(_cursorIndexOfAffiliation) ? null : _cursor.getString(_cursorIndexOfAffiliation);
                _item.setAffiliation(this.__converters.stringToMucAffiliation(_tmpAffiliation));
                String _tmpBodies = _cursor.isNull(_cursorIndexOfBodies) ? null : _cursor.getString(_cursorIndexOfBodies);
                _item.setBodies(this.__converters.toBodies(_tmpBodies));
                _item.setChatAttachment(_tmpChatAttachment);
                // Rows are appended in cursor order; the SQL has no ORDER BY, so the order is
                // whatever SQLite returns.
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        // Returned after the cursor is closed; the list holds plain objects with no link to the
        // database.
        return _result;
    }

    @Override
    public boolean exists(String conversationId, String externalId) {
        // The ordering does not change the answer, since the query only checks whether any row
        // exists.
        String _sql = "SELECT 1 FROM ChatMessage WHERE ChatConversationId = ? AND externalId = ? ORDER BY datetime(date) DESC LIMIT 1";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindString(1, conversationId);
        // A null externalId is bound as NULL, and `externalId = NULL` never matches, so the method
        // returns false even if rows with a NULL externalId exist.
        if (externalId == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, externalId);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // No row gives false; otherwise the selected constant 1 is read from column 0 and
            // gives true.
            return (!_cursor.moveToFirst() || _cursor.getInt(0) == 0) ? false : true;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
