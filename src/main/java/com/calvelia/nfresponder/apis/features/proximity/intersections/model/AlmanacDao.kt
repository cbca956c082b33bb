/*
 * Room DAO for the Almanac table. Rows are removed either by end time or by locationType.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AlmanacDao {
    /**
     * The delete and the insert share one transaction, so a failed insert also rolls back the
     * delete.
     */
    @Transaction
    suspend fun replaceAll(
        deleteByTs: Long,
        almanacData: List<AlmanacEntry>
    ) {
        deleteOlderThan(deleteByTs)
        insertAll(almanacData)
    }

    /**
     * REPLACE only collides on sid, and new rows always carry a generated sid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(almanacData: List<AlmanacEntry>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: AlmanacEntry)

    @Query("delete from Almanac where Almanac.toTs<:ts")
    suspend fun deleteOlderThan(ts: Long)

    @Query("delete from Almanac where Almanac.locationType=:locationType")
    suspend fun deleteByLocationType(locationType: String)
}
