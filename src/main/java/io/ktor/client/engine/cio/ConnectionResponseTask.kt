/*
 * Pairs a RequestTask with a GMTDate recorded as its request time.
 */
package io.ktor.client.engine.cio

import io.ktor.util.date.GMTDate

internal data class ConnectionResponseTask(
    val requestTime: GMTDate,
    val task: RequestTask
)
