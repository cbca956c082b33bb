package com.calvelia.nfresponder.apis.features.map.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounces calls to [destinationFunction]. When a value is emitted, it waits for [waitMs] milliseconds
 * before invoking the function with the latest value. If new values are emitted within the wait period,
 * the timer resets.
 *
 * @param waitMs The wait time in milliseconds before the function is invoked.
 * @param coroutineScope The coroutine scope in which to launch the debounce job.
 * @param destinationFunction The suspending function to be invoked after the debounce period.
 * @return A debounced function that accepts a value of type [T].
 */
fun <T> debounce(
    waitMs: Long,
    coroutineScope: CoroutineScope,
    destinationFunction: suspend (T) -> Unit
): suspend (T) -> Unit {
    // Each debounce() call gets its own job slot, shared by every call of the returned function.
    var debounceJob: Job? = null

    return { param: T ->
        debounceJob?.cancel()
        // The previous pending job is cancelled first, so only a value followed by waitMs of quiet
        // reaches destinationFunction.
        debounceJob = coroutineScope.launch {
            delay(waitMs)
            destinationFunction(param)
        }
    }
}

/**
 * Throttles calls to [destinationFunction]. When a value is emitted, it waits for [intervalMs] milliseconds
 * before invoking the function with the latest value. If new values are emitted before the interval has elapsed,
 * only the most recent value is used after the delay.
 *
 * @param intervalMs The wait time in milliseconds before the function is invoked.
 * @param coroutineScope The coroutine scope in which to launch the job.
 * @param destinationFunction The function to be invoked after the interval.
 * @return A throttled function that accepts a value of type [T].
 */
fun <T> throttleLatest(
    intervalMs: Long,
    coroutineScope: CoroutineScope,
    destinationFunction: (T) -> Unit
): (T) -> Unit {
    // latestParam is always assigned before any job is launched, so the delayed read always sees a
    // value.
    var latestParam: T
    var waitingJob: Job? = null

    return { param: T ->
        latestParam = param
        // A new job starts only when none exists or the last one has finished. Calls made while a
        // job is waiting only replace latestParam. With intervalMs = 100 and calls at 0, 30 and 80
        // ms, there is one call at about 100 ms, using the value from 80 ms.
        if (waitingJob?.isCompleted != false) {
            waitingJob = coroutineScope.launch {
                delay(intervalMs)
                destinationFunction(latestParam)
            }
        }
    }
}
