/*
 * Helpers that start coroutines in GlobalScope, stop a Job only while it is still active, and
 * resume a continuation while turning any thrown exception into its text instead of letting it
 * propagate.
 */
package com.calvelia.nfresponder.apis.utils.coroutines

import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchInGlobalScope(block: suspend CoroutineScope.() -> Unit) = GlobalScope.launch {
    block()
}


fun launchOnMain(block: suspend CoroutineScope.() -> Unit): kotlinx.coroutines.Job = GlobalScope.launch(
    Dispatchers.Main) {
    // Exceptions from block are printed and swallowed, so the returned Job completes normally;
    // CancellationException is also an Exception, so it is caught here too.
    try {
        block()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Job.cancelIfActive(): Job = apply {
    if (isActive) {
        cancel()
    }
}

// Returns null when resuming succeeded, otherwise the text of the exception thrown.
fun <T> kotlin.coroutines.Continuation<T>.resumeSafely(result: T): String? = try {
    resume(result)
    null
} catch (e: Exception) {
    e.toString()
}
