/*
 * Serializable batch pairing a list of trajectory points with an integer batch ID, written as the
 * JSON key batch_id.
 */
package org.weltalin.android_sdk.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrajBatch(
    val trajectories: List<TrajPoint>,  // 轨迹点列表
    @SerialName("batch_id") val batchId: Int,  // 批次ID
)
