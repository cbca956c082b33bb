/*
 * Implements the policy table access on a RoomDatabase by preparing SQLite statements over a
 * connection Room supplies for each call. Writes go through performSuspending as non-read-only
 * work in a transaction, and the insert adapter binds each entity's four fields in column order.
 * getAll builds a Flow that re-runs its SELECT when the table changes. clearAndSave wraps the
 * interface's default body in one transaction, so its deleteAll and insertAll calls share it.
 */
package com.calvelia.nfresponder.apis.features.policies.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.migration.AutoMigrationSpec
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.calvelia.nfresponder.apis.features.policies.database.model.AppStatePolicyEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

public class AppStatePolicyDao_Impl public constructor(
  __db: RoomDatabase,
) : AppStatePolicyDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAppStatePolicyEntity: EntityInsertAdapter<AppStatePolicyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAppStatePolicyEntity = object : EntityInsertAdapter<AppStatePolicyEntity>() {
      // nullif turns a bound id of 0 into NULL and passes any other id through, so id 0 becomes
      // NULL and id 7 stays 7; OR REPLACE removes a row whose key conflicts before inserting.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_state_policy` (`id`,`identifier`,`rate`,`accuracy`) VALUES (nullif(?, 0),?,?,?)"

      // Parameter indexes start at 1 and must match the column order in the INSERT above.
      protected override fun bind(statement: SQLiteStatement, entity: AppStatePolicyEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.identifier)
        statement.bindLong(3, entity.rate)
        statement.bindText(4, entity.accuracy)
      }
    }
  }

  /**
   * Returns one row id per entity, in list order.
   */
  public override suspend fun insertAll(policies: List<AppStatePolicyEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    return@performSuspending __insertAdapterOfAppStatePolicyEntity.insertAndReturnIdsList(_connection, policies)
  }

  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM app_state_policy"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // Reads how many rows the DELETE removed; an empty table gives 0.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAll(): Flow<List<AppStatePolicyEntity>> {
    val _sql: String = "SELECT * FROM app_state_policy"
    // Watches app_state_policy, so each change to that table makes the block run again and emit a
    // fresh list.
    return createFlow(__db, false, arrayOf("app_state_policy")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Looks up each column's position by name and throws if a column is missing from the
        // result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "identifier")
        val _columnIndexOfRate: Int = getColumnIndexOrThrow(_stmt, "rate")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _result: MutableList<AppStatePolicyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentifier: String
          _tmpIdentifier = _stmt.getText(_columnIndexOfIdentifier)
          val _tmpRate: Long
          _tmpRate = _stmt.getLong(_columnIndexOfRate)
          val _tmpAccuracy: String
          _tmpAccuracy = _stmt.getText(_columnIndexOfAccuracy)
          _result.add(AppStatePolicyEntity(_tmpId, _tmpIdentifier, _tmpRate, _tmpAccuracy))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Wrapping the default body here puts both of its steps in a single transaction.
   */
  public override suspend fun clearAndSave(policies: List<AppStatePolicyEntity>): List<Long> = performInTransactionSuspending(__db, {
    return@performInTransactionSuspending super@AppStatePolicyDao_Impl.clearAndSave(policies)
  })

  public companion object {
    public fun getRequiredAutoMigrationSpecs(): List<KClass<out AutoMigrationSpec>> = emptyList()
  }
}
