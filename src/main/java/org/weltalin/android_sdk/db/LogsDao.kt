/*
 * Room access to the logs table: read all rows or a page, count them, delete them all, or add one.
 */
package org.weltalin.android_sdk.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface LogsDao {
    @Query("SELECT * FROM logs")
    suspend fun getAll(): List<LogMessage>

    @Query("SELECT COUNT(*) FROM logs")
    suspend fun getCount(): Long

    /**
     * SQLite's "LIMIT a, b" takes the offset first, so getSome(20, 10) skips 20 rows and returns
     * at most 10.
     */
    @Query("SELECT * FROM logs LIMIT :offset, :limit")
    suspend fun getSome(offset: Long, limit: Int): List<LogMessage>

    @Query("DELETE FROM logs")
    suspend fun deleteAll()

    @Query("INSERT INTO logs (priority, message) VALUES(:priority, :message)")
    suspend fun insert(priority: Int, message: String)
}
