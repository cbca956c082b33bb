/*
 * Forwards each wrapped result downstream, dropping values marked as reset and null results alike.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.flow.FlowCollector

internal class ResetFilteringCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<ResultOrTimeoutReset<T?>> {
    override suspend fun emit(value: ResultOrTimeoutReset<T?>) {
        (if (value.isReset) null else value.result)
            ?.let { collector.emit(it) }
    }
}
