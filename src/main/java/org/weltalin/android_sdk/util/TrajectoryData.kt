/*
 * Pairs the list of trajectory points with the status describing them.
 */
package org.weltalin.android_sdk.util

import org.weltalin.android_sdk.data.TrajectoryPoint

data class TrajectoryData(
    val points: List<TrajectoryPoint>,
    val status: TrajectoryStatus
)
