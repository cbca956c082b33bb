/*
 * Room reads and bulk replace of cached locations, always scoped by API key.
 */
package org.weltalin.android_sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SessionLocationDao {
    @Query("SELECT * FROM session_location WHERE apiKey = :key")
    suspend fun get(key:String):List<SessionLocation>

    /**
     * Returns null when the key and id pair has no row.
     */
    @Query("SELECT * FROM session_location WHERE apiKey = :key AND id = :id LIMIT 1")
    suspend fun get(key:String,id:String):SessionLocation?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(list: List<SessionLocation>)
}
