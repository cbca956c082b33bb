package app.http

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.slf4j.MDCContext

/**
 * Returns the MDC context of the calling coroutine, or an empty context if it has none.
 */
internal suspend fun getMdcContext(): CoroutineContext {
    // Reads the MDC element from the current coroutine context, not from the thread's MDC.
    val contextFromThread = coroutineContext[MDCContext.Key]
    return contextFromThread ?: EmptyCoroutineContext
}
