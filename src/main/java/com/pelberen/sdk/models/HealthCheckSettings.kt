package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so absent JSON keys stay null.
 */
data class HealthCheckSettings(
    /**
     * Should recurring health check be used
     */
    @SerializedName("recurrence")
    val recurrence: String? = null,

    /**
     * Message to send
     */
    @SerializedName("message")
    val message: String? = null
)
