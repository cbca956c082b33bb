/*
 * Describes a task category: id and display name are required by the constructor, while splash
 * level, organization and priority have constructor defaults.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.chat.SplashMessageLevel

data class TaskType(
    @SerializedName("splash_type") val splashType: SplashMessageLevel = SplashMessageLevel.splash,
    @SerializedName("organization_id") val organizationId: String? = null,
    @SerializedName("id") val id: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("priority") val priority: Int? = null,
)
