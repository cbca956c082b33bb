/*
 * Immutable Gson-mapped assignee with identity, response status, role and status history;
 * status_records, user_type_id and is_manager only get their defaults when built from Kotlin.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

data class AssigneeItem(
    @SerializedName("id") val id: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("response_status") val responseStatus: String?,
    @SerializedName("status_records") val statuses: List<AssigneeStatusRecord>? = null,
    @SerializedName("role") val role: String?,
    @SerializedName("user_type_id") val userTypeId: String? = null,
    @SerializedName("is_manager") val isManager: Boolean? = false
)
