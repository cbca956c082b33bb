package org.weltalin.android_sdk

/**
 * Pairs a response of any type with a time value and a byte count.
 */
data class PacketRTT<T>(
    val time: Long,
    val bytes: Int,
    val response: T
)
