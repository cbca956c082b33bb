/*
 * Appends a value, and once the list reaches size, emits a copy and clears the list.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.flow.FlowCollector

suspend fun <T> addToChunk(chunk: MutableList<T>, size: Int, collector: FlowCollector<List<T>>, value: T) {
    chunk += value
    if(chunk.size == size) {
        // A copy is needed because the clear below empties the same list.
        collector.emit(chunk.toList())
        chunk.clear()
    }
}
