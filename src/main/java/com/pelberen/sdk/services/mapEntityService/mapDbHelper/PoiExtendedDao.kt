/*
 * Room DAO for stored points of interest that adds three queries to EntityDao: clear the table,
 * read every row, and delete the rows whose id is in a given list.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper

import androidx.room.Dao
import androidx.room.Query
import com.pelberen.sdk.models.entities.poi.PoiExtendedData
import app.core.EntityDao

@Dao
interface PoiExtendedDao : EntityDao<PoiExtendedData> {

    @Query("DELETE FROM PoiExtendedData")
    fun deleteAll()

    @Query("SELECT * FROM PoiExtendedData")
    fun getAll(): List<PoiExtendedData?>?

    @Query("DELETE FROM PoiExtendedData WHERE id IN (:idList)")
    fun deleteByIds(idList: List<String>)
}
