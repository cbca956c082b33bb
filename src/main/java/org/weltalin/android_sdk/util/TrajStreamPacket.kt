package org.weltalin.android_sdk.util

import kotlinx.serialization.Serializable

/**
 * Module-internal serializable holder pairing the current and previous batch lists.
 */
@Serializable
internal data class TrajStreamPacket(val current: List<TrajBatch>, val previous: List<TrajBatch>)
