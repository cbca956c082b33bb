/*
 * Room DAO for tasks: single-row lookup and delete by id, lookup by status, and an in-memory
 * filter of open tasks per user.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper

import androidx.room.Dao
import androidx.room.Query
import com.pelberen.sdk.models.entities.TaskEntity
import app.core.EntityDao

@Dao
interface TaskEntityDao : EntityDao<TaskEntity> {
    @Query("DELETE FROM taskentity")
    fun deleteAll()

    @Query("DELETE FROM taskentity WHERE id = :taskId")
    fun deleteById(taskId: String)

    @Query("SELECT * FROM taskentity WHERE id = :taskId")
    fun getById(taskId: String): TaskEntity?

    fun getActiveTasksForUser(userId: String?, doneStatusId: String?): List<TaskEntity> {
        // A task stays unless the user's first status on it equals doneStatusId. For example, a
        // first status of "done" with doneStatusId "done" drops the task. A task the user isn't
        // assigned to yields null and stays, unless doneStatusId is also null.
        val filteredTasks = getAllOpenTasks().filter { task ->
            val assignee = task.assignees?.firstOrNull { assignee ->
                assignee?.id == userId
            }
            val userStatus = assignee?.statuses?.firstOrNull()?.statusId
            userStatus != doneStatusId
        }
        return filteredTasks
    }

    @Query("SELECT * FROM taskentity WHERE status = :status")
    fun getByStatus(status: String): List<TaskEntity>

    fun getAllOpenTasks(status: String = "in_progress"): List<TaskEntity> {
        return this.getByStatus(status)
    }
}
