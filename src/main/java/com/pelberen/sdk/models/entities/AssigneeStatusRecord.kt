/*
 * One timestamped status entry, the element type of AssigneeItem's status_records list.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

data class AssigneeStatusRecord(
    @SerializedName("status") val statusId: String,
    @SerializedName("timestamp") val timestamp: Long
)
