/*
 * Implements the user update DAO directly on a RoomDatabase, mapping UserUpdate objects to and
 * from ten SQLite columns. Inserts go through an adapter whose bind order must match its column
 * list, while findById resolves column indexes by name and rebuilds the object by hand. Booleans
 * are stored as 1 or 0 and nullable text as SQL NULL. Lookups run as suspending read-only work;
 * inserts and deletes run blocking inside a write transaction.
 */
package app.updates.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class UserUpdateDaoImpl(
  __db: RoomDatabase,
) : UserUpdateDao {
  /**
   * Database that every query below runs against; each operation obtains its connection from it.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the INSERT OR REPLACE statement used by insertAll.
   */
  private val __insertAdapterOfUserUpdate: EntityInsertAdapter<UserUpdate>

  private val __updateAdapterOfUserUpdate: EntityDeleteOrUpdateAdapter<UserUpdate>

  init {
    this.__db = __db
    this.__insertAdapterOfUserUpdate = object : EntityInsertAdapter<UserUpdate>() {
      // Placeholder order fixes the parameter indexes used in bind, so a new column must be added
      // to both. OR REPLACE deletes and rewrites a row that hits a key or uniqueness conflict.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `UserUpdate` (`id`,`name`,`iconUrl`,`allowText`,`sendLocation`,`statusAction`,`actionObjectId`,`templateId`,`categoryDesc`,`userText`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // SQLite parameters are 1-based, so index 1 is id and index 10 is userText, matching the
      // column list.
      protected override fun bind(statement: SQLiteStatement, entity: UserUpdate) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        // Nullable text needs an explicit bindNull, since bindText takes only a non-null string.
        val _tmpIconUrl: String? = entity.iconUrl
        if (_tmpIconUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpIconUrl)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0; findById reads any
        // non-zero value back as true.
        val _tmp: Int = if (entity.allowText) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmp_1: Int = if (entity.sendLocation) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        // statusAction is persisted through its integer form, which findById passes straight back
        // to the constructor.
        statement.bindLong(6, entity.statusActionAsInt.toLong())
        val _tmpActionObjectId: String? = entity.actionObjectId
        if (_tmpActionObjectId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpActionObjectId)
        }
        statement.bindLong(8, entity.templateId.toLong())
        val _tmpCategoryDesc: String? = entity.categoryDesc
        if (_tmpCategoryDesc == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCategoryDesc)
        }
        val _tmpUserText: String? = entity.userText
        if (_tmpUserText == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpUserText)
        }
      }
    }
    this.__updateAdapterOfUserUpdate = object : EntityDeleteOrUpdateAdapter<UserUpdate>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `UserUpdate` SET `id` = ?,`name` = ?,`iconUrl` = ?,`allowText` = ?,`sendLocation` = ?,`statusAction` = ?,`actionObjectId` = ?,`templateId` = ?,`categoryDesc` = ?,`userText` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserUpdate) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        val _tmpIconUrl: String? = entity.iconUrl
        if (_tmpIconUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpIconUrl)
        }
        val _tmp: Int = if (entity.allowText) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmp_1: Int = if (entity.sendLocation) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        statement.bindLong(6, entity.statusActionAsInt.toLong())
        val _tmpActionObjectId: String? = entity.actionObjectId
        if (_tmpActionObjectId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpActionObjectId)
        }
        statement.bindLong(8, entity.templateId.toLong())
        val _tmpCategoryDesc: String? = entity.categoryDesc
        if (_tmpCategoryDesc == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCategoryDesc)
        }
        val _tmpUserText: String? = entity.userText
        if (_tmpUserText == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpUserText)
        }
        statement.bindLong(11, entity.id.toLong())
      }
    }
  }

  /**
   * Reads at most the first matching row and returns null when none matches.
   */
  public override suspend fun findById(id: Int): UserUpdate? {
    val _sql: String = "SELECT * FROM userUpdate WHERE (userUpdate.`id` = ?)"
    // Runs as suspending, read-only work outside a transaction; the lambda's last expression,
    // _result, becomes the return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Column positions are looked up by name, so SELECT * works whatever the table's column
        // order; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "iconUrl")
        val _columnIndexOfIsAllowText: Int = getColumnIndexOrThrow(_stmt, "allowText")
        val _columnIndexOfIsSendLocation: Int = getColumnIndexOrThrow(_stmt, "sendLocation")
        val _columnIndexOfStatusAction: Int = getColumnIndexOrThrow(_stmt, "statusAction")
        val _columnIndexOfActionObjectId: Int = getColumnIndexOrThrow(_stmt, "actionObjectId")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfCategoryDesc: Int = getColumnIndexOrThrow(_stmt, "categoryDesc")
        val _columnIndexOfUserText: Int = getColumnIndexOrThrow(_stmt, "userText")
        val _result: UserUpdate?
        if (_stmt.step()) {
          val _tmpId: Int
          // Integers come back as Long and are narrowed with toInt, which keeps only the low 32
          // bits of out-of-range values.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIconUrl: String?
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIconUrl = null
          } else {
            _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          }
          val _tmpIsAllowText: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllowText).toInt()
          // Any non-zero stored value maps to true, so 1 and 2 both give true and only 0 gives
          // false.
          _tmpIsAllowText = _tmp != 0
          val _tmpIsSendLocation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSendLocation).toInt()
          _tmpIsSendLocation = _tmp_1 != 0
          val _tmpStatusAction: Int
          _tmpStatusAction = _stmt.getLong(_columnIndexOfStatusAction).toInt()
          val _tmpActionObjectId: String?
          if (_stmt.isNull(_columnIndexOfActionObjectId)) {
            _tmpActionObjectId = null
          } else {
            _tmpActionObjectId = _stmt.getText(_columnIndexOfActionObjectId)
          }
          val _tmpTemplateId: Int
          _tmpTemplateId = _stmt.getLong(_columnIndexOfTemplateId).toInt()
          val _tmpCategoryDesc: String?
          if (_stmt.isNull(_columnIndexOfCategoryDesc)) {
            _tmpCategoryDesc = null
          } else {
            _tmpCategoryDesc = _stmt.getText(_columnIndexOfCategoryDesc)
          }
          // The constructor takes nine values; userText is not among them and is filled afterwards
          // from its own column, NULL giving null.
          _result =
              UserUpdate(_tmpId,_tmpName,_tmpIconUrl,_tmpIsAllowText,_tmpIsSendLocation,_tmpStatusAction,_tmpActionObjectId,_tmpTemplateId,_tmpCategoryDesc)
          if (_stmt.isNull(_columnIndexOfUserText)) {
            _result.userText = null
          } else {
            _result.userText = _stmt.getText(_columnIndexOfUserText)
          }
        } else {
          // No row means no match, so the caller gets null rather than an exception.
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when binding, column lookup or reading
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs blocking in a write transaction and returns one row id per input entity, in input order;
   * an empty list gives an empty array.
   */
  public override fun insertAll(userUpdates: List<UserUpdate>): LongArray = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfUserUpdate.insertAndReturnIdsArray(_connection, userUpdates)
  }

  /**
   * Removes every row in one blocking write transaction; the table itself remains.
   */
  public override fun deleteAll() {
    val _sql: String = "DELETE FROM userUpdate"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE yields no rows, so a single step executes it.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
  /**
   * Reports no type converters, since every column maps directly to an integer or text value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
