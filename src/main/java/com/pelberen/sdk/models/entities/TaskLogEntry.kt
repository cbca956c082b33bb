/*
 * One entry in a task's event history as read by Gson; every field may be null, and the payload
 * stays an untyped JsonObject.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class TaskLogEntry(
    @SerializedName("event") val event: TaskEventTypeEnum?,
    @SerializedName("timestamp") val timestamp: Long?,
    @SerializedName("triggering_id") val triggeringId: String?,
    @SerializedName("triggering_display_name") val triggeringDisplayName: String?,
    @SerializedName("data") val data: JsonObject?,
)
