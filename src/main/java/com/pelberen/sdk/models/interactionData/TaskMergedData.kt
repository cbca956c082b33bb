package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.entities.TaskEntity

/**
 * The keys "task_id" and "task_title" describe the task that was merged away. They are renamed
 * here to keep them apart from mergedTask.
 */
data class TaskMergedData(
    /**
     * Unique identifier of the original task.
     */
    @SerializedName("task_id")
    val originalTaskId: String?,
    /**
     * Title of the original task.
     */
    @SerializedName("task_title")
    val originalTaskTitle: String?,
    /**
     * Task into which the original task has been merged.
     */
    @SerializedName("merged_into")
    val mergedTask: TaskEntity?
)
