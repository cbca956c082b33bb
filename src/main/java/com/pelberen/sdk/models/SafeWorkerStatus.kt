/*
 * Holds one worker status as Gson reads it; each property binds to the snake_case JSON key named
 * in its annotation, not to its Kotlin name.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a null default, so keys missing from the JSON stay null.
 */
data class SafeWorkerStatus(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("order")
    val order: Int? = null,
    @SerializedName("color")
    val color: String? = null,
    @SerializedName("icon")
    val icon: String? = null,
    @SerializedName("icon_unicode")
    val iconUnicode: String? = null,
    @SerializedName("health_check")
    val healthCheck: Boolean? = null,
    @SerializedName("health_check_settings")
    val healthCheckSettings: HealthCheckSettings? = null,
    @SerializedName("sensor_check")
    val sensorCheck: Boolean? = null,
    @SerializedName("deleted")
    val deleted: Boolean? = null
)
