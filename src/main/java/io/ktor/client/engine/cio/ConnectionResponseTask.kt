package io.ktor.client.engine.cio

import time.Timestamp

/**
 * Pairs a request task with the timestamp recorded for its request.
 */
internal data class ConnectionResponseTask(
    val requestTime: Timestamp,
    val task: RequestTask
)
