/*
 * Room queries on the data table of Batches: insert, per-session delete, counts and timestamps,
 * and Flow reads that emit again whenever the table changes.
 */
package org.weltalin.android_sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BatchesDao: SessionTimestampQuery<Batches> {
    @Query("DELETE FROM data WHERE session_id = :session")
    override suspend fun deleteAllOfSession(session: String)
    @Insert
    suspend fun insert(vararg items: Batches)
    @Query("SELECT * from data")
    fun getAll(): Flow<List<Batches>>
    /**
     * Oldest batch by timestamp. The Flow emits null when the table is empty.
     */
    @Query("select * from data ORDER BY timestamp ASC LIMIT 1")
    fun getSingleAll(): Flow<Batches?>
    @Query("select * from data ORDER BY timestamp ASC LIMIT 1")
    fun getSingleAllBatchInfo(): Flow<BatchInfo?>
    @Query("select * from data")
    fun getAllBatchInfo(): Flow<List<BatchInfo>>
    /**
     * Returns rows whose generated id is greater than the given id.
     */
    @Query("select * from data where `id` > :id")
    fun getBatchInfoFrom(id: Int): Flow<List<BatchInfo>>
    @Query("select SUM(dataItems) from data")
    suspend fun getTotalItems(): Int
    /**
     * Writes each whole entity matched by its primary key, so the items must carry the id that
     * Room assigned on insert.
     */
    @Update
    suspend fun markSynced(items: List<Batches>)
    @Update
    suspend fun markSynced(item: Batches)
    @Query("SELECT COUNT(*) FROM data WHERE session_id = :session")
    suspend fun getNumBatchesForSession(session: String): Int
    @Query("SELECT MAX(timestamp) FROM data WHERE session_id = :session")
    suspend fun getLastBatchTimestampForSession(session: String): Long?

    @Query("SELECT COUNT(*) FROM data")
    fun getCount(): Flow<Int>
}
