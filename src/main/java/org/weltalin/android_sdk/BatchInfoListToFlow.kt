/*
 * Wraps a list of batch records as a flow that emits them in list order.
 */
package org.weltalin.android_sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import org.weltalin.android_sdk.db.BatchInfo

private class BatchInfoListToFlow() {
    suspend operator fun invoke(item: List<BatchInfo>): Flow<BatchInfo> = item.asFlow()
}
