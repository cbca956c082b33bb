/*
 * Implements the Room database for chat storage. It defines three SQLite tables: conversations,
 * messages, and per-sender message reactions. On each open it checks that the schema on disk
 * matches them, and it hands out one DAO of each kind bound to this database. Room calls
 * createOpenHelper first, and its delegate creates the tables in a fresh file or migrates an older
 * file to version 28. The delegate then validates the schema and records the open database. The
 * invalidation tracker watches the same three tables, so observers learn of writes made through
 * the DAOs.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDbHelper_Impl extends ChatDbHelper {
  // Each DAO field stays null until its getter first runs. volatile lets the getter's
  // unsynchronized first check see an instance that another thread has fully built.
  private volatile ChatMessageDao _chatMessageDao;

  private volatile ChatConversationDao _chatConversationDao;

  private volatile MessageReactionDao _messageReactionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The schema version is 28. RoomOpenHelper compares the two hash strings passed after the
    // delegate with the one stored in room_master_table, to detect a schema that changed without a
    // version bump.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(28) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a fresh database, and IF NOT EXISTS keeps a repeated call from failing.
        // Ids are AUTOINCREMENT, so SQLite never reuses the Id of a deleted row. Every column
        // declared NOT NULL here must match the notNull flag in onValidateSchema exactly, or the
        // open fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatConversation` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ParticipantId` TEXT, `UnreadMessages` INTEGER NOT NULL, `DisplayName` TEXT, `ImageUri` TEXT, `LastUpdatedDate` TEXT, `FirstUpdatedDate` TEXT, `joinToMucSubDate` TEXT, `groupMembersCount` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatMessage` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `OutGoing` INTEGER NOT NULL, `UnreadMessage` INTEGER NOT NULL, `ChatConversationId` TEXT, `Message` TEXT, `Date` TEXT, `State` INTEGER, `groupChatMarkerStatus` TEXT, `externalId` TEXT, `fromId` TEXT, `fromDisplayName` TEXT, `location` TEXT, `receiveCounter` INTEGER NOT NULL, `displayCounter` INTEGER NOT NULL, `isSplash` INTEGER NOT NULL, `splashMessageState` INTEGER, `threadId` TEXT, `isForward` INTEGER NOT NULL, `affiliation` TEXT, `bodies` TEXT, `hideAttachment` INTEGER, `path` TEXT, `chatAttachmentType` TEXT, `downloadUrl` TEXT, `playbackUrl` TEXT, `fileName` TEXT, `videoThumbnailUrl` TEXT, `videoThumbnailPath` TEXT, `chatAttachmentState` INTEGER, `attachmentSize` INTEGER, `duration` INTEGER, `mediaWidth` INTEGER, `mediaHeight` INTEGER, `progress` REAL, `transcript` TEXT, `transcriptionFailedDueToVoice` INTEGER)");
        // The primary key is the pair (message_id, sender_id), so each sender holds at most one
        // reaction row per message. A second reaction from the same sender to the same message has
        // to replace or update that row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message_reactions` (`message_id` TEXT NOT NULL, `sender_id` TEXT NOT NULL, `reaction_emoji` TEXT NOT NULL, `sender_display_name` TEXT, `timestamp` TEXT NOT NULL, PRIMARY KEY(`message_id`, `sender_id`))");
        // Row 42 stores the schema identity hash. INSERT OR REPLACE overwrites that row, so the
        // table keeps one row no matter what it held before.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '298dc5851a32916d68d2d9e1df881549')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when the database is rebuilt instead of migrated. After the three tables are
        // dropped, each registered callback hears of it through onDestructiveMigration, and
        // createAllTables then builds the tables again.
        _db.execSQL("DROP TABLE IF EXISTS `ChatConversation`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `message_reactions`");
        // mCallbacks is null when the builder registered no callbacks, so each loop over it is
        // guarded the same way.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks run after createAllTables, so they can already write to the new tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is set up and before callbacks
        // run, since both reach the database through this object.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step so that FTS sync triggers do not fire while the
        // migrations rewrite tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // on disk. The Column arguments are name, SQL type, notNull, position in the primary key
        // (0 means not part of it), default value and source. For example, Id has position 1 and
        // notNull false, which matches INTEGER PRIMARY KEY AUTOINCREMENT written without NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsChatConversation = new HashMap<String, TableInfo.Column>(9);
        _columnsChatConversation.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("ParticipantId", new TableInfo.Column("ParticipantId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("UnreadMessages", new TableInfo.Column("UnreadMessages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("DisplayName", new TableInfo.Column("DisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("ImageUri", new TableInfo.Column("ImageUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("LastUpdatedDate", new TableInfo.Column("LastUpdatedDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("FirstUpdatedDate", new TableInfo.Column("FirstUpdatedDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("joinToMucSubDate", new TableInfo.Column("joinToMucSubDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatConversation.put("groupMembersCount", new TableInfo.Column("groupMembersCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatConversation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatConversation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatConversation = new TableInfo("ChatConversation", _columnsChatConversation, _foreignKeysChatConversation, _indicesChatConversation);
        final TableInfo _existingChatConversation = TableInfo.read(_db, "ChatConversation");
        // The first table that mismatches ends validation, returning a message that shows both the
        // expected and found shapes. Tables after it are not checked, and RoomOpenHelper then
        // refuses to open the database.
        if (! _infoChatConversation.equals(_existingChatConversation)) {
          return new RoomOpenHelper.ValidationResult(false, "ChatConversation(com.pelberen.sdk.models.chat.ChatConversation).\n"
                  + " Expected:\n" + _infoChatConversation + "\n"
                  + " Found:\n" + _existingChatConversation);
        }
        // The capacity of 36 matches the 36 columns in the ChatMessage CREATE statement. Adding a
        // column means changing both places, and an existing file then needs a migration that adds
        // the column.
        final HashMap<String, TableInfo.Column> _columnsChatMessage = new HashMap<String, TableInfo.Column>(36);
        _columnsChatMessage.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("OutGoing", new TableInfo.Column("OutGoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("UnreadMessage", new TableInfo.Column("UnreadMessage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("ChatConversationId", new TableInfo.Column("ChatConversationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("Message", new TableInfo.Column("Message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("Date", new TableInfo.Column("Date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("State", new TableInfo.Column("State", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("groupChatMarkerStatus", new TableInfo.Column("groupChatMarkerStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("externalId", new TableInfo.Column("externalId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("fromId", new TableInfo.Column("fromId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("fromDisplayName", new TableInfo.Column("fromDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("receiveCounter", new TableInfo.Column("receiveCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("displayCounter", new TableInfo.Column("displayCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("isSplash", new TableInfo.Column("isSplash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("splashMessageState", new TableInfo.Column("splashMessageState", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("threadId", new TableInfo.Column("threadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("isForward", new TableInfo.Column("isForward", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("affiliation", new TableInfo.Column("affiliation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("bodies", new TableInfo.Column("bodies", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("hideAttachment", new TableInfo.Column("hideAttachment", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("chatAttachmentType", new TableInfo.Column("chatAttachmentType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("downloadUrl", new TableInfo.Column("downloadUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("playbackUrl", new TableInfo.Column("playbackUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("videoThumbnailUrl", new TableInfo.Column("videoThumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("videoThumbnailPath", new TableInfo.Column("videoThumbnailPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("chatAttachmentState", new TableInfo.Column("chatAttachmentState", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("attachmentSize", new TableInfo.Column("attachmentSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("mediaWidth", new TableInfo.Column("mediaWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("mediaHeight", new TableInfo.Column("mediaHeight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("progress", new TableInfo.Column("progress", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("transcript", new TableInfo.Column("transcript", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessage.put("transcriptionFailedDueToVoice", new TableInfo.Column("transcriptionFailedDueToVoice", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatMessage = new TableInfo("ChatMessage", _columnsChatMessage, _foreignKeysChatMessage, _indicesChatMessage);
        final TableInfo _existingChatMessage = TableInfo.read(_db, "ChatMessage");
        if (! _infoChatMessage.equals(_existingChatMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "ChatMessage(com.pelberen.sdk.models.chat.ChatMessage).\n"
                  + " Expected:\n" + _infoChatMessage + "\n"
                  + " Found:\n" + _existingChatMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsMessageReactions = new HashMap<String, TableInfo.Column>(5);
        // message_id and sender_id carry key positions 1 and 2, which is their order inside the
        // composite PRIMARY KEY. Swapping the positions would make validation fail against a table
        // created by createAllTables.
        _columnsMessageReactions.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("sender_id", new TableInfo.Column("sender_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("reaction_emoji", new TableInfo.Column("reaction_emoji", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("sender_display_name", new TableInfo.Column("sender_display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageReactions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageReactions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageReactions = new TableInfo("message_reactions", _columnsMessageReactions, _foreignKeysMessageReactions, _indicesMessageReactions);
        final TableInfo _existingMessageReactions = TableInfo.read(_db, "message_reactions");
        if (! _infoMessageReactions.equals(_existingMessageReactions)) {
          return new RoomOpenHelper.ValidationResult(false, "message_reactions(com.pelberen.sdk.models.chat.MessageReaction).\n"
                  + " Expected:\n" + _infoMessageReactions + "\n"
                  + " Found:\n" + _existingMessageReactions);
        }
        // Reached only when all three tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "298dc5851a32916d68d2d9e1df881549", "9d3d1ee7118603bf1765330ab16ee412");
    // The database file name and the RoomOpenHelper callback go to whichever SQLite helper factory
    // the configuration holds. That helper calls back into the delegate when the file is first
    // opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so the tracker follows only the three base
    // tables by name.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ChatConversation","ChatMessage","message_reactions");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless main-thread queries were allowed, because the
    // deletes and VACUUM can block for a long time.
    super.assertNotMainThread();
    // Getting the writable database opens the file if needed, which may run creation, migration
    // and validation first.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all. endTransaction in finally rolls back if
      // any execSQL throws before setTransactionSuccessful is reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ChatConversation`");
      _db.execSQL("DELETE FROM `ChatMessage`");
      _db.execSQL("DELETE FROM `message_reactions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint copies the write-ahead log into the main file so that VACUUM can then
      // shrink it. The cursor is closed at once because only the checkpoint's side effect is
      // wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when the caller already had an outer
      // transaction open and the deletes joined that transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The spec map is not read. The same six migrations come back each time, one per step from
    // version 22 to 28, and Room chains them to move an older file up to version 28.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    _autoMigrations.add(new Migration22To23());
    _autoMigrations.add(new Migration23To24());
    _autoMigrations.add(new ChatMigration24To25());
    _autoMigrations.add(new ChatMigration25To26());
    _autoMigrations.add(new ChatMigration26To27());
    _autoMigrations.add(new ChatMigration27To28());
    return _autoMigrations;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, so the builder does not have to supply any spec object for the listed migrations.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs. Room checks that
    // the builder supplied each of them before the DAO is used.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChatMessageDao.class, ChatMessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChatConversationDao.class, ChatConversationDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MessageReactionDao.class, MessageReactionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ChatMessageDao getChatMessageDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock. The second null
    // check inside the lock stops two threads that both saw null from building two instances, so
    // the getter returns one instance for the life of this database.
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDaoImpl(this);
        }
        return _chatMessageDao;
      }
    }
  }

  @Override
  public ChatConversationDao getChatConversationDao() {
    // Same lazy, locked creation as getChatMessageDao, here for the conversation DAO.
    if (_chatConversationDao != null) {
      return _chatConversationDao;
    } else {
      synchronized(this) {
        if(_chatConversationDao == null) {
          _chatConversationDao = new ChatConversationDaoImpl(this);
        }
        return _chatConversationDao;
      }
    }
  }

  @Override
  public MessageReactionDao getMessageReactionDao() {
    // Same lazy, locked creation as getChatMessageDao, here for the reaction DAO.
    if (_messageReactionDao != null) {
      return _messageReactionDao;
    } else {
      synchronized(this) {
        if(_messageReactionDao == null) {
          _messageReactionDao = new MessageReactionDaoImpl(this);
        }
        return _messageReactionDao;
      }
    }
  }
}
