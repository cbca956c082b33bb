/*
 * Room queries over teams_table, where saved=1 marks the current team. deleteAll only clears that
 * flag and keeps the rows, and insert and delete come from EntityDao.
 */
package com.pelberen.sdk.services.teamService

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.pelberen.sdk.models.Team
import app.core.EntityDao

@Dao
interface TeamDao : EntityDao<Team> {

    @Transaction
    @Query("SELECT * FROM teams_table where saved=1 LIMIT 1")
    fun getTeam(): Team?

    @Query("update teams_table set saved=0 where saved=1")
    fun deleteAll()

    /**
     * Does nothing if no row has this id.
     */
    @Query("update teams_table set saved=1 where id=:currentTeamId")
    fun saveCurrentTeamId(currentTeamId: String)
}
