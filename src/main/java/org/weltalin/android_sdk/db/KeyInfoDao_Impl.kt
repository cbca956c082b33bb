package org.weltalin.android_sdk.db

import androidx.room.RoomDatabase
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.util.performSuspending
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class KeyInfoDao_Impl(
  __db: RoomDatabase,
) : KeyInfoDao {
  private val db: RoomDatabase

  private val __insertAdapterOfKeyInfo: EntityInsertAdapter<KeyInfo>

  private val __updateAdapterOfKeyInfo: EntityDeleteOrUpdateAdapter<KeyInfo>
  init {
    this.db = __db
    this.__insertAdapterOfKeyInfo = object : EntityInsertAdapter<KeyInfo>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `key_info` (`apiKey`,`authTarget`,`ingesterTarget`,`streamTarget`,`env`,`deviceId`,`lastLocation`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KeyInfo) {
        statement.bindText(1, entity.apiKey)
        statement.bindText(2, entity.authTarget)
        statement.bindText(3, entity.ingesterTarget)
        val _tmpStreamTarget: String? = entity.streamTarget
        if (_tmpStreamTarget == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpStreamTarget)
        }
        statement.bindText(5, entity.env)
        statement.bindText(6, entity.deviceId)
        val _tmpLastLocation: String? = entity.lastLocation
        if (_tmpLastLocation == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastLocation)
        }
      }
    }
    this.__updateAdapterOfKeyInfo = object : EntityDeleteOrUpdateAdapter<KeyInfo>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `key_info` SET `apiKey` = ?,`authTarget` = ?,`ingesterTarget` = ?,`streamTarget` = ?,`env` = ?,`deviceId` = ?,`lastLocation` = ? WHERE `apiKey` = ? AND `authTarget` = ? AND `ingesterTarget` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KeyInfo) {
        statement.bindText(1, entity.apiKey)
        statement.bindText(2, entity.authTarget)
        statement.bindText(3, entity.ingesterTarget)
        val _tmpStreamTarget: String? = entity.streamTarget
        if (_tmpStreamTarget == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpStreamTarget)
        }
        statement.bindText(5, entity.env)
        statement.bindText(6, entity.deviceId)
        val _tmpLastLocation: String? = entity.lastLocation
        if (_tmpLastLocation == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastLocation)
        }
        statement.bindText(8, entity.apiKey)
        statement.bindText(9, entity.authTarget)
        statement.bindText(10, entity.ingesterTarget)
      }
    }
  }

  public override suspend fun getKey(
    key: String,
    auth: String,
    ingester: String,
  ): KeyInfo? = performSuspending(db, true, false) {
    _connection ->
    val _sql: String = "SELECT * FROM key_info WHERE apiKey = ? AND authTarget = ? AND ingesterTarget = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _argIndex = 2
      _stmt.bindText(_argIndex, auth)
      _argIndex = 3
      _stmt.bindText(_argIndex, ingester)
      val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
      val _columnIndexOfAuthTarget: Int = getColumnIndexOrThrow(_stmt, "authTarget")
      val _columnIndexOfIngesterTarget: Int = getColumnIndexOrThrow(_stmt, "ingesterTarget")
      val _columnIndexOfStreamTarget: Int = getColumnIndexOrThrow(_stmt, "streamTarget")
      val _columnIndexOfEnv: Int = getColumnIndexOrThrow(_stmt, "env")
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfLastLocation: Int = getColumnIndexOrThrow(_stmt, "lastLocation")
      val _result: KeyInfo?
      if (_stmt.step()) {
        val _tmpApiKey: String
        _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
        val _tmpAuthTarget: String
        _tmpAuthTarget = _stmt.getText(_columnIndexOfAuthTarget)
        val _tmpIngesterTarget: String
        _tmpIngesterTarget = _stmt.getText(_columnIndexOfIngesterTarget)
        val _tmpStreamTarget: String?
        if (_stmt.isNull(_columnIndexOfStreamTarget)) {
          _tmpStreamTarget = null
        } else {
          _tmpStreamTarget = _stmt.getText(_columnIndexOfStreamTarget)
        }
        val _tmpEnv: String
        _tmpEnv = _stmt.getText(_columnIndexOfEnv)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpLastLocation: String?
        if (_stmt.isNull(_columnIndexOfLastLocation)) {
          _tmpLastLocation = null
        } else {
          _tmpLastLocation = _stmt.getText(_columnIndexOfLastLocation)
        }
        _result = KeyInfo(_tmpApiKey,_tmpAuthTarget,_tmpIngesterTarget,_tmpStreamTarget,_tmpEnv,_tmpDeviceId,_tmpLastLocation)
      } else {
        _result = null
      }
      _result
    }
  }

  public override suspend fun insert(ki: KeyInfo): Unit = performSuspending(db, false, true) {
      _connection ->
    __insertAdapterOfKeyInfo.insert(_connection, ki)
  }

  public override suspend fun update(ki: KeyInfo): Unit = performSuspending(db, false, true) {
      _connection ->
    __updateAdapterOfKeyInfo.handle(_connection, ki)
  }

  public override suspend fun getDeviceIds(): List<String> = performSuspending(db, true, false) {
      _connection ->
    val _sql: String = "SELECT deviceId FROM key_info"
    _connection.prepare(_sql).use { _stmt ->
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
