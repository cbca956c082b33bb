package org.weltalin.android_sdk.util

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.timeout
import kotlinx.coroutines.selects.select

@ExperimentalCoroutinesApi
public fun <T> CoroutineScope.asChannel(flow: Flow<T>): ReceiveChannel<T> = produce<T> {
    // The channel closes when the flow completes, or with its exception if it fails.
    flow.collect { send(it) }
}
public fun <T> CoroutineScope.callbackTimeoutFlow(
    trigger: () -> Unit,
    timeout: Duration,
    producer: suspend CallbackTimeoutProducerScope<T>.(() -> Unit) -> Unit
): Flow<T> {
    // Started in the caller's scope, so this channel lives outside collection and is shared by all
    // collectors. Unbounded, so a callback's trySend is kept while the collector is busy.
    val resultOrTimeoutResetChannel = produce<ResultOrTimeoutReset<T?>>(capacity = Channel.UNLIMITED) {
        val callbackTimeoutProducerScope = CallbackTimeoutProducerScope<T>(this)
        callbackTimeoutProducerScope.producer {
            trigger()
            callbackTimeoutProducerScope.reset()
        }
    }
    val timedFlow: Flow<ResultOrTimeoutReset<T?>> = flow<ResultOrTimeoutReset<T?>> {
        // Runs again on every retry after a timeout, since retryWhen re-collects this block.
        trigger()
        while (true) {
            // Each received item restarts the timeout window; ClosedReceiveChannelException is not
            // retried and ends the flow.
            emit(resultOrTimeoutResetChannel.receive())
        }
    }.timeout(timeout).retryWhen { cause, _ -> //NOTE: cannot retry when ClosedReceiveChannelException is thrown
        cause is TimeoutCancellationException
    }
    return object : Flow<T> {
        override suspend fun collect(collector: FlowCollector<T>) {
            timedFlow.collect(ResetFilteringCollector<T>(collector))
        }
    }
}
/**
 * Returns a flow that is chunked into lists
 */
public fun <T> Flow<T>.chunked(size: Int): Flow<List<T>> = object : Flow<List<T>> {
    override suspend fun collect(collector: FlowCollector<List<T>>) {
        val buffer = mutableListOf<T>()
        this@chunked.onEach {
            buffer += it
            if (buffer.size >= size) {
                // Sends a copy because the buffer is cleared and reused.
                collector.emit(buffer.toList())
                buffer.clear()
            }
        }.onCompletion { throwable ->
            if (throwable == null) {
               if (buffer.isNotEmpty()) {
                  collector.emit(buffer.toList())
               }
               buffer.clear()
            }
        }.collect()
    }
}
/**
 * Returns flow chunked into lists of at most [size] elements, emitted when full or after [time]
 */
public fun <T> Flow<T>.chunked(size: Int, time: Duration): Flow<List<T>> = channelFlow<List<T>> {
    coroutineScope {
        for (list in asChannel(this@chunked).chunked(this, size, time)) {
            send(list)
        }
    }
}
/**
 * Chunks the channel into lists of at most [size] elements, flushed when full or when the ticker fires
 */
public fun <T> ReceiveChannel<T>.chunked(scope: CoroutineScope, size: Int, time: Duration): ReceiveChannel<List<T>> = scope.produce {
    while (true) {
        val buffer = ConcurrentLinkedQueue<T>()
        // A new ticker per chunk restarts the period after every flush, full or timed.
        val tick = ticker(time.inWholeMilliseconds)
        try {
            // select returns false once the ticker fired or the chunk is full
            while (select<Boolean> {
                    // select prefers the first clause, so when both are ready the tick wins and
                    // the chunk is flushed first.
                    tick.onReceive {
                        false
                    }
                    this@chunked.onReceive {
                        buffer += it
                        buffer.size < size
                    }
                }) {
            }
        } catch (e: ClosedReceiveChannelException) {
            // The source closed normally; the finally block still flushes the partial chunk before
            // the producer ends.
            return@produce
        } finally {
            // Cancelled on every exit path so no ticker outlives its chunk.
            tick.cancel()
            if (buffer.isNotEmpty()) {
                send(buffer.toList())
            }
        }
    }
}
public fun <T> Flow<T>.debugStop(label: String): Flow<T> = onCompletion {
        e -> if (e != null) {
        log("[STOP] ${label}: Cancelled!")
    } else {
        log("[STOP] ${label}: Done!")
    }
}.catch {
        e ->  
        log("[CATCH] ${label}: ${e}")
}

/**
 * Max delay caps like an if you hit max delay stay there, never increases
 */
private fun exponentialDelay(delay: Long, maxDelay: Long, factor: Long, attempt: Long): Long =
    min((delay * factor.toDouble().pow(min(attempt-1L, 20L).toInt())).toLong(), maxDelay)
private fun linearDelay(delay: Long, maxDelay: Long, attempt: Long): Long =
    min(delay*attempt, maxDelay)
private suspend fun retryExponentialDelay(count: Long, delay: Long, maxDelay: Long, factor: Long, attempt: Long, cause: Throwable, predicate: (Throwable) -> Boolean): Boolean =
        shouldRetry(attempt, count, cause, predicate) {
            exponentialDelay(delay, maxDelay, factor, attempt)
}
private fun stepDelay(delay: Long, maxDelay: Long, step: Long, attempt: Long): Long =
    min((delay+(step*(attempt-1L))), maxDelay)
/**
 * Retries while [attempt] is below [count] and [predicate] accepts [cause], waiting [delayCalc] milliseconds first
 */
private suspend fun shouldRetry(attempt: Long, count: Long, cause: Throwable, predicate: (Throwable) -> Boolean, delayCalc: () -> Long): Boolean {
    // Short-circuits, so predicate is never called once attempt reaches count, and no delay
    // happens when not retrying.
    val retry = attempt < count && predicate(cause)
    if (retry) {
        delay(delayCalc())
    }
    return retry
}
/**
 * Max delay caps like an if you hit max delay stay there, never increases
 */
public fun <T> Flow<T>.retryWithExponentialBackoffDelay(
    count: Long = Long.MAX_VALUE,
    delay: Long = 1000,
    factor: Long = 2,
    maxDelay: Long = 16000,
    predicate: (Throwable) -> Boolean = { true }
): Flow<T> = retryWhen { e, attempt -> 
    log("IN RETRY WHEN")
    shouldRetry(attempt, count, e, predicate) {
        log("IN SHOULD RETRY")
        exponentialDelay(delay, maxDelay, factor, attempt + 1L)
    }
}
/**
 * Max delay caps like an if you hit max delay stay there, never increases
 */
public fun <T> Flow<T>.retryWithLinearBackoffDelay(
    count: Long = Long.MAX_VALUE,
    delay: Long = 1000,
    maxDelay: Long = 16000,
    predicate: (Throwable) -> Boolean = { true }
): Flow<T> = retryWhen { e, attempt ->
    shouldRetry(attempt, count, e, predicate) {
        linearDelay(delay, maxDelay, attempt + 1L)
    }
}
/**
 * Max delay caps like an if you hit max delay stay there, never increases
 */
public fun <T> Flow<T>.retryWithLinearBackoffDelay(
    count: Long = Long.MAX_VALUE,
    delay: Long = 1000,
    step: Long = 1000,
    maxDelay: Long = 16000,
    predicate: (Throwable) -> Boolean = { true }
): Flow<T> = retryWhen { e, attempt ->
    shouldRetry(attempt, count, e, predicate) {
        stepDelay(delay, maxDelay, step, attempt + 1L)
    }
}
/**
 * Predicate should return if the flowcollector should be retried
 */
public fun <T> Flow<T>.retryWhenConsecutive(
    predicate: suspend FlowCollector<T>.(Throwable, attempt: Long) -> Boolean
): Flow<T>{
    return flow {
        // Created per collection, so each collector of the returned flow has its own counter.
        var consecutiveAttempts = 0L

        emitAll(this@retryWhenConsecutive.retryWhen { cause, _ ->
            consecutiveAttempts += 1
            predicate(cause, consecutiveAttempts)
        }.onEach {
            // Any emitted value resets the counter, so attempt counts failures since the last value,
            // not since the start.
            consecutiveAttempts = 0L
        })
    }

}
/**
 * Max delay caps like an if you hit max delay stay there, never increases
 */
public fun <T> Flow<T>.retryConsecutiveWithExponentialBackoffDelay(
    count: Long = Long.MAX_VALUE,
    delay: Long = 1000,
    factor: Long = 2,
    maxDelay: Long = 16000,
    predicate: (Throwable) -> Boolean = { true }
): Flow<T> = retryWhenConsecutive { e, attempt ->
    shouldRetry(attempt, count, e, predicate) {
        // Attempts here start at 1, so the defaults wait 1000, 2000, 4000, 8000, then 16000 ms and
        // stay there. The exponent is capped at 20 so pow stays finite before the min applies.
        exponentialDelay(delay, maxDelay, factor, attempt)
    }
}
/**
 * Max delay caps like an if you hit max delay stay there, never increases
 */
public fun <T> Flow<T>.retryConsecutiveWithLinearBackoffDelay(
    count: Long = Long.MAX_VALUE,
    delay: Long = 1000,
    maxDelay: Long = 16000,
    predicate: (Throwable) -> Boolean = { true }
): Flow<T> = retryWhenConsecutive { e, attempt ->
    shouldRetry(attempt, count, e, predicate) {
        linearDelay(delay, maxDelay, attempt)
    }
}
/**
 * Max delay caps like an if you hit max delay stay there, never increases
 */
public fun <T> Flow<T>.retryConsecutiveWithStepBackoffDelay(
    count: Long = Long.MAX_VALUE,
    delay: Long = 1000,
    step: Long = 1000,
    maxDelay: Long = 16000,
    predicate: (Throwable) -> Boolean = { true }
): Flow<T> = retryWhenConsecutive { e, attempt ->
    shouldRetry(attempt, count, e, predicate) {
        stepDelay(delay, maxDelay, step, attempt)
    }
}
public fun <T> Flow<T>.retryConsecutive(
    count: Long = Long.MAX_VALUE,
    predicate: suspend FlowCollector<T>.(Throwable) -> Boolean
): Flow<T> = retryWhenConsecutive { e, attempt ->
    if (attempt >= count) false else predicate(e)
}

public fun <T> timedRepeatDAOFlow(scope: CoroutineScope, period: Duration, daoflow: Flow<T>) : Flow<T> = channelFlow<T> {
    while (true) {
        val localTransformedDaoFlowJob = daoflow.onEach {
            send(it)
        }.launchIn((scope))
        try {
            delay(period)
        } finally {
            // Cancelling and relaunching re-collects daoflow from the start every period; a
            // collector cancelled during the delay stops it too.
            localTransformedDaoFlowJob.cancel() //stops dao flow so that repeat can begin
        }
    }
    
}

public fun <T> unsafeFlow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = object : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Calls block directly, skipping the context checks the flow builder would apply.
        collector.block()
    }
}
/**
 * Repeatedly emits the first non-empty list of the upstream flow
 */
public fun <T> Flow<List<T>>.waitList(): Flow<List<T>> = flow {
    while (true) {
        // first cancels the upstream after a match, so each loop collects it again from the start;
        // empty lists are skipped.
        val list = this@waitList.first { 
            it.isNotEmpty()
        }
        emit(list)
    }
}
/**
 * Flattens the lists of [waitList] and drops consecutive duplicates.
 * Waits until at least one element is available before emitting.
 */
public fun <T> Flow<List<T>>.waitListFlatDistinct(): Flow<T> = waitList().flatMapConcat { it.asFlow() }.distinctUntilChanged()
