/*
 * Describes one serializable trajectory sample: local x, y, optional z, geographic coordinates,
 * layer, direction, and owning device and session.
 */
package org.weltalin.android_sdk.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing z, batch_id or pose_id keys decode as null.
 */
@Serializable
data class MockTrajectoryPoint(
    val time: String,
    val x: Double,
    val y: Double,
    val z: Double? = null,
    val timestamp: Long,
    @SerialName("date_time") val dateTime: String,
    val longitude: Double,
    val latitude: Double,
    val layer: String?,
    val direction: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("batch_id") val batchId: Int? = null,
    @SerialName("pose_id") val poseId: String? = null,
)
