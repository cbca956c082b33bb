/*
 * Declares Room access to the app_state_policy table: a replacing bulk insert, a delete of every
 * row, a live query of all rows, and a combined step that swaps out the whole table's contents.
 */
package com.calvelia.nfresponder.apis.features.policies.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.calvelia.nfresponder.apis.features.policies.database.model.AppStatePolicyEntity
import kotlinx.coroutines.flow.Flow

/** Dao for Room entity [AppStatePolicyEntity] */
@Dao
interface AppStatePolicyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(policies: List<AppStatePolicyEntity>): List<Long>

    /**
     * Runs as one transaction, so the delete and the insert commit or roll back together; the
     * returned ids come from insertAll.
     */
    @Transaction
    suspend fun clearAndSave(policies: List<AppStatePolicyEntity>): List<Long> {
        deleteAll()
        return insertAll(policies)
    }

    @Query("DELETE FROM app_state_policy")
    suspend fun deleteAll(): Int

    @Query("SELECT * FROM app_state_policy")
    fun getAll(): Flow<List<AppStatePolicyEntity>>
}
