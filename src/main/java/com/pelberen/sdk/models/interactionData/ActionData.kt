package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * Payload of an action interaction: the action to run and the task it refers to, if any.
 */
data class ActionData(
    @SerializedName("action")
    val action: String? = null,
    @SerializedName("task_id")
    val taskId: String? = null
)
