/*
 * Room DAO for stored geofences that adds three queries to EntityDao: clear the table, read every
 * row, and delete the rows whose id is in a given list.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper

import androidx.room.Dao
import androidx.room.Query
import com.pelberen.sdk.models.entities.GeofenceExtendedData
import app.core.EntityDao

@Dao
interface GeofenceExtendedDao : EntityDao<GeofenceExtendedData> {

    @Query("DELETE FROM GeofenceExtendedData")
    fun deleteAll()

    @Query("SELECT * FROM GeofenceExtendedData")
    fun getAll(): List<GeofenceExtendedData?>?

    @Query("DELETE FROM GeofenceExtendedData WHERE id IN (:idList)")
    fun deleteByIds(idList: List<String>)
}
