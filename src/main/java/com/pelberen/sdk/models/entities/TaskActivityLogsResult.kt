/*
 * Gson-mapped list of task log entries with the task id they belong to.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

data class TaskActivityLogsResult(
    @SerializedName("entries") val entries: List<TaskLogEntry>?,
    @SerializedName("task_id") val taskId: String?
)
