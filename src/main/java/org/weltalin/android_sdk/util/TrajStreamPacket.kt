package org.weltalin.android_sdk.util

import kotlinx.serialization.Serializable

/**
 * File-private serializable holder pairing the current and previous batch lists.
 */
@Serializable
private data class TrajStreamPacket(val current: List<TrajBatch>, val previous: List<TrajBatch>)
