package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so Kotlin provides a no-argument constructor. Any key missing from
 * the JSON stays null.
 */
data class TaskAssigneeStatusUpdate(
    /**
     * Unique identifier of the task to which the status update relates.
     */
    @SerializedName("task_id")
    val taskId: String? = null,
    /**
     * Updated status of the task assignee.
     */
    @SerializedName("status")
    val status: Status? = null,
    /**
     * Unique identifier of the user whose action triggered the update.
     */
    @SerializedName("triggering_id")
    val triggeringId: String? = null,
    /**
     * Display name of the user whose action triggered the update.
     */
    @SerializedName("triggering_display_name")
    val triggeringDisplayName: String? = null
)
