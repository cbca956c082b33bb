package org.weltalin.android_sdk.db

import androidx.room.RoomDatabase
import androidx.room.f_2
import androidx.room.h_2
import androidx.room.util.a_2
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import l6.d_2

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class KeyInfoDao_Impl(
  __db: RoomDatabase,
) : KeyInfoDao {
  private val db: RoomDatabase

  private val __insertAdapterOfKeyInfo: h_2<KeyInfo>

  private val __updateAdapterOfKeyInfo: f_2<KeyInfo>
  init {
    this.db = __db
    this.__insertAdapterOfKeyInfo = object : h_2<KeyInfo>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `key_info` (`apiKey`,`authTarget`,`ingesterTarget`,`streamTarget`,`env`,`deviceId`,`lastLocation`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: d_2, entity: KeyInfo) {
        statement.h0(1, entity.apiKey)
        statement.h0(2, entity.authTarget)
        statement.h0(3, entity.ingesterTarget)
        val _tmpStreamTarget: String? = entity.streamTarget
        if (_tmpStreamTarget == null) {
          statement.u(4)
        } else {
          statement.h0(4, _tmpStreamTarget)
        }
        statement.h0(5, entity.env)
        statement.h0(6, entity.deviceId)
        val _tmpLastLocation: String? = entity.lastLocation
        if (_tmpLastLocation == null) {
          statement.u(7)
        } else {
          statement.h0(7, _tmpLastLocation)
        }
      }
    }
    this.__updateAdapterOfKeyInfo = object : f_2<KeyInfo>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `key_info` SET `apiKey` = ?,`authTarget` = ?,`ingesterTarget` = ?,`streamTarget` = ?,`env` = ?,`deviceId` = ?,`lastLocation` = ? WHERE `apiKey` = ? AND `authTarget` = ? AND `ingesterTarget` = ?"

      protected override fun bind(statement: d_2, entity: KeyInfo) {
        statement.h0(1, entity.apiKey)
        statement.h0(2, entity.authTarget)
        statement.h0(3, entity.ingesterTarget)
        val _tmpStreamTarget: String? = entity.streamTarget
        if (_tmpStreamTarget == null) {
          statement.u(4)
        } else {
          statement.h0(4, _tmpStreamTarget)
        }
        statement.h0(5, entity.env)
        statement.h0(6, entity.deviceId)
        val _tmpLastLocation: String? = entity.lastLocation
        if (_tmpLastLocation == null) {
          statement.u(7)
        } else {
          statement.h0(7, _tmpLastLocation)
        }
        statement.h0(8, entity.apiKey)
        statement.h0(9, entity.authTarget)
        statement.h0(10, entity.ingesterTarget)
      }
    }
  }

  public override suspend fun getKey(
    key: String,
    auth: String,
    ingester: String,
  ): KeyInfo? = a_2.g(db, true, false) {
    _connection ->
    val _sql: String = "SELECT * FROM key_info WHERE apiKey = ? AND authTarget = ? AND ingesterTarget = ?"
    _connection.i3(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.h0(_argIndex, key)
      _argIndex = 2
      _stmt.h0(_argIndex, auth)
      _argIndex = 3
      _stmt.h0(_argIndex, ingester)
      val _columnIndexOfApiKey: Int = j6.h_2.c(_stmt, "apiKey")
      val _columnIndexOfAuthTarget: Int = j6.h_2.c(_stmt, "authTarget")
      val _columnIndexOfIngesterTarget: Int = j6.h_2.c(_stmt, "ingesterTarget")
      val _columnIndexOfStreamTarget: Int = j6.h_2.c(_stmt, "streamTarget")
      val _columnIndexOfEnv: Int = j6.h_2.c(_stmt, "env")
      val _columnIndexOfDeviceId: Int = j6.h_2.c(_stmt, "deviceId")
      val _columnIndexOfLastLocation: Int = j6.h_2.c(_stmt, "lastLocation")
      val _result: KeyInfo?
      if (_stmt.f3()) {
        val _tmpApiKey: String
        _tmpApiKey = _stmt.C2(_columnIndexOfApiKey)
        val _tmpAuthTarget: String
        _tmpAuthTarget = _stmt.C2(_columnIndexOfAuthTarget)
        val _tmpIngesterTarget: String
        _tmpIngesterTarget = _stmt.C2(_columnIndexOfIngesterTarget)
        val _tmpStreamTarget: String?
        if (_stmt.isNull(_columnIndexOfStreamTarget)) {
          _tmpStreamTarget = null
        } else {
          _tmpStreamTarget = _stmt.C2(_columnIndexOfStreamTarget)
        }
        val _tmpEnv: String
        _tmpEnv = _stmt.C2(_columnIndexOfEnv)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.C2(_columnIndexOfDeviceId)
        val _tmpLastLocation: String?
        if (_stmt.isNull(_columnIndexOfLastLocation)) {
          _tmpLastLocation = null
        } else {
          _tmpLastLocation = _stmt.C2(_columnIndexOfLastLocation)
        }
        _result = KeyInfo(_tmpApiKey,_tmpAuthTarget,_tmpIngesterTarget,_tmpStreamTarget,_tmpEnv,_tmpDeviceId,_tmpLastLocation)
      } else {
        _result = null
      }
      _result
    }
  }

  public override suspend fun insert(ki: KeyInfo): Unit = a_2.g(db, false, true) {
      _connection ->
    __insertAdapterOfKeyInfo.insert(_connection, ki)
  }

  public override suspend fun update(ki: KeyInfo): Unit = a_2.g(db, false, true) {
      _connection ->
    __updateAdapterOfKeyInfo.handle(_connection, ki)
  }

  public override suspend fun getDeviceIds(): List<String> = a_2.g(db, true, false) {
      _connection ->
    val _sql: String = "SELECT deviceId FROM key_info"
    _connection.i3(_sql).use { _stmt ->
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.f3()) {
        val _item: String
        _item = _stmt.C2(0)
        _result.add(_item)
      }
      _result
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
