/*
 * Wraps a producer scope so callers deal in plain elements while the channel carries
 * ResultOrTimeoutReset values. reset sends a true flag with null, and trySend sends a false flag
 * with the element.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class CallbackTimeoutProducerScope<in E>(
    private val producerScope: ProducerScope<ResultOrTimeoutReset<E?>>
) {
    suspend fun awaitClose(block: () -> Unit = {}) {
        producerScope.awaitClose(block)
    }

    fun reset() {
        // The trySend result is discarded, so a send that fails is dropped without notice.
        producerScope.trySend(ResultOrTimeoutReset(true, null))
    }

    fun trySend(element: E) {
        producerScope.trySend(ResultOrTimeoutReset(false, element))
    }
}
