/*
 * Room queries and writes over the sessioninfo table. Flow-returning queries emit again whenever
 * the table changes, while suspend ones read once. The queries select rows by whether token is
 * null, whether endTime is set (an ended session) and the defunct flag, mostly newest startTime
 * first.
 */
package org.weltalin.android_sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionInfoDao {
    @Query("SELECT * FROM sessioninfo")
    fun getAll(): Flow<List<SessionInfo>>

    @Query("SELECT * FROM sessioninfo")
    suspend fun all(): List<SessionInfo>

    /**
     * Rows without a token, whether ended or not.
     */
    @Query("SELECT * FROM sessioninfo where token IS NULL ORDER BY startTime DESC")
    fun getNullTokens():Flow<List<SessionInfo>>

    /**
     * Ended sessions that are not defunct. SQLite stores the Boolean as 0 or 1, hence the
     * comparison with 0.
     */
    @Query("SELECT * FROM sessioninfo where endTime IS NOT NULL AND defunct is 0 ORDER BY startTime DESC")
    fun getEndedSessions():Flow<List<SessionInfo>>

    @Query("SELECT * FROM sessioninfo where endTime IS NOT NULL AND defunct is 0 ORDER BY startTime DESC")
    fun getEndedSessionsFlow():Flow<List<SessionInfo>>

    @Query("SELECT * FROM sessioninfo where endTime IS NOT NULL AND defunct is 0 ORDER BY startTime DESC")
    suspend fun getAllEndedSessions():List<SessionInfo>

    @Query("SELECT * FROM sessioninfo where token IS NULL ORDER BY startTime DESC")
    suspend fun getAllNullTokens():List<SessionInfo>

    /**
     * Returns null when no row has this uuid.
     */
    @Query("SELECT * FROM sessioninfo WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUUID(uuid:String):SessionInfo?

    @Query("SELECT token FROM sessioninfo WHERE uuid == :uuid AND endTime IS NOT NULL LIMIT 1")
    fun getTokenForSession(uuid: String):String?

    @Query("SELECT COUNT(*) FROM sessioninfo where token is NULL AND endTime IS NOT NULL")
    fun getCount():Int

    /**
     * SQL IS matches equal values here, giving the first row holding this token.
     */
    @Query("SELECT * FROM sessioninfo WHERE token is :token LIMIT 1")
    suspend fun getSessionForToken(token:String):SessionInfo

    /**
     * A row with an existing uuid replaces the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: SessionInfo)

    /**
     * Room matches the row to update by its uuid primary key.
     */
    @Update()
    suspend fun update(item:SessionInfo)

    /**
     * Writes back every given row by primary key with whatever fields it carries.
     */
    @Update()
    suspend fun markSynced(vararg list:SessionInfo)
}
