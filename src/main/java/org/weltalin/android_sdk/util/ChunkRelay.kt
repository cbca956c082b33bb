/*
 * Sends each list from a channel built by asChannel and chunked to this producer until that
 * channel closes, passing cancellation and failures back to it.
 */
package org.weltalin.android_sdk.util

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

suspend fun <T> ProducerScope<List<T>>.relayChunks(
    flow: Flow<T>,
    size: Int,
    time: Duration,
    scope: CoroutineScope
) {
    val channel = scope.asChannel(flow).chunked(scope, size, time)
    // A close between the isClosedForReceive check and receive throws
    // ClosedReceiveChannelException, which ends the loop quietly.
    try {
        while (!channel.isClosedForReceive) {
            send(channel.receive())
        }
    } catch (to: ClosedReceiveChannelException) {
        // no-op
    } catch (c: CancellationException) {
        // Cancels the source channel, then rethrows so this producer stops too.
        channel.cancel(c)
        throw c
    } catch (e: Exception) {
        // Other errors cancel the source with the error as cause, then propagate.
        val cancellation = CancellationException("Closing channel due to flow exception")
        cancellation.initCause(e)
        channel.cancel(cancellation)
        throw e
    }
}
