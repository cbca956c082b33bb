/*
 * Emits a copy of any leftover items, and an empty list emits nothing.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.flow.FlowCollector

suspend fun <T> flushChunk(chunk: List<T>, collector: FlowCollector<List<T>>) {
    if (chunk.isNotEmpty()) {
        collector.emit(chunk.toList())
    }
}
