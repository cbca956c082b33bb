/*
 * Flow whose collect runs block with the collector as receiver, so every collection reruns it.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnsafeFlowImpl<T> (private val block: suspend FlowCollector<T>.() -> Unit) : Flow<T> {
    suspend override fun collect(collector: FlowCollector<T>) {
        block(collector)
    }
}
