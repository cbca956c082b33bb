package org.weltalin.android_sdk

/**
 * One ARCore camera pose as a bound client hands it over: [ts] when it was taken, the translation
 * tx, ty, tz and the rotation quaternion qx, qy, qz, qw.
 */
data class ARCoreEvent(
    val ts: Long,
    val tx: Float,
    val ty: Float,
    val tz: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
    val qw: Float,
)
