/*
 * Room access to key_info: find a record by its three-column key, insert or replace it, update it,
 * and list every stored deviceId.
 */
package org.weltalin.android_sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface KeyInfoDao{
    @Query("SELECT * FROM key_info WHERE apiKey = :key AND authTarget = :auth AND ingesterTarget = :ingester")
    suspend fun getKey(key: String, auth: String, ingester: String): KeyInfo?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(ki: KeyInfo)

    /**
     * Matches the row by its three key columns, so a record with no stored row changes nothing.
     */
    @Update
    suspend fun update(ki: KeyInfo)

    @Query("SELECT deviceId FROM key_info")
    suspend fun getDeviceIds(): List<String>
}
