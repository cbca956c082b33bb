/*
 * Converts a MockTrajectoryPoint into a TrajectoryPoint by passing latitude, longitude, timestamp
 * and layer positionally.
 */
package org.weltalin.android_sdk.data

fun MockTrajectoryPoint.toTrajectoryPoint(): TrajectoryPoint = TrajectoryPoint(

    this.latitude,
    this.longitude,
    this.timestamp,
    this.layer

)
