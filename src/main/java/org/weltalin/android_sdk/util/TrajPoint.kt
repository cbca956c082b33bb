/*
 * Serializable trajectory point holding planar coordinates with optional z, timestamp, time text,
 * longitude and latitude, layer, speed and direction, with snake_case JSON keys for multi-word
 * fields.
 */
package org.weltalin.android_sdk.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only floorLevel has a default, so constructor calls must still pass every other nullable field
 * explicitly.
 */
@Serializable
data class TrajPoint(
    val x: Double,
    val y: Double,
    val z: Double?,
    val timestamp: Long,
    val time: String,
    val longitude: Double,
    val latitude: Double,
    val layer: String,
    val speed: Float?,
    val direction: String,
    @SerialName("floor_level")
    val floorLevel: Int? = null,
    @SerialName("device_id")
    val deviceId: String?,
    @SerialName("session_id")
    val sessionId: String?,
    @SerialName("batch_id")
    val batchId: Int?,
    @SerialName("pose_id")
    val poseId: String?
)
