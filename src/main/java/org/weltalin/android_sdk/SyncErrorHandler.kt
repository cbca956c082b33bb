/*
 * Logs and prints an error from the batch sync flow, then rethrows it unchanged; the collector is
 * ignored.
 */
package org.weltalin.android_sdk

import kotlinx.coroutines.flow.FlowCollector
import org.weltalin.android_sdk.db.BatchInfo
import org.weltalin.android_sdk.util.log

private class SyncErrorHandler() {
    suspend operator fun invoke(collector: FlowCollector<BatchInfo>, e: Throwable) {
        log("IN SYNC EXCEPT")
        e.printStackTrace()
        throw e
    }
}
