package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * No field has a default, but all are nullable because any key may be absent from the payload.
 */
data class TaskAssignmentRetraction(
    /**
     * Unique identifier of the task.
     */
    @SerializedName("task_id")
    val taskId: String?,
    /**
     * Title of the task.
     */
    @SerializedName("task_title")
    val taskTitle: String?,
    /**
     * Description of the task.
     */
    @SerializedName("task_description")
    val taskDescription: String?,
    /**
     * Reason for assignment retraction.
     */
    @SerializedName("reason")
    val reason: TaskAssignmentRetractionReason?
)
