package telemetry

import kotlin.coroutines.CoroutineContext

/**
 * The current Span from the CoroutineScope's context.
 * May return null
 */
public val CoroutineContext.currentSpan: Span?
    get() = this[TraceSpanContextElement]?.traceSpan
