/*
 * Runs a block, logs any Exception and returns it as a failed Result instead of throwing it.
 */
package com.calvelia.nfresponder.apis.core.util

import logging.Logger
import kotlin.coroutines.cancellation.CancellationException

fun <T> safeCall(block: () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (e: Exception) {
        Logger.exception(e)
        Result.failure(e)
    }
}

suspend fun <T> safeSuspendCall(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Caught first and rethrown, because the Exception branch would otherwise swallow
        // coroutine cancellation.
        throw e
    } catch (e: Exception) {
        Logger.exception(e)
        Result.failure(e)
    }
}
