package org.weltalin.android_sdk

import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import org.weltalin.android_sdk.util.log

/**
 * Keeps the sync job in a shared ref so that a later non-Available status can cancel the job an
 * earlier Available started.
 */
internal class NetworkStatusBlock(
    private val netJob: Ref.ObjectRef<Job>,
    private val scope: CoroutineScope,
    private val sdk: WeltalinSdk
) : suspend (NetworkStatus) -> Unit {
    override suspend fun invoke(status: NetworkStatus) {
        // The random id only ties the log lines of one status change together.
        val uuid = UUID.randomUUID()
        if (status == NetworkStatus.Available) {

            log("$uuid DSTART: Network available!")

            netJob.element = scope.launch(block = RunDataSyncBlock(sdk))
        } else {
            log("$uuid DSTART: Network down!")
            // Waits until the sync job has finished cancelling; does nothing when no job was
            // stored.
            netJob.element?.cancelAndJoin()
        }
    }
}
