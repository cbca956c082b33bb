/*
 * Carries a Span in a coroutine context under the Key companion, so a context holds at most one
 * such element and currentSpan finds it.
 */
package telemetry

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

public class TraceSpanContextElement(public val traceSpan: Span) : AbstractCoroutineContextElement(Key) {

    public companion object Key : CoroutineContext.Key<TraceSpanContextElement>

    /**
     * Equal when both wrap equal spans; hashCode uses the same span so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TraceSpanContextElement) return false

        if (traceSpan != other.traceSpan) return false

        return true
    }

    override fun hashCode(): Int = traceSpan.hashCode()

    override fun toString(): String = "TraceSpanContextElement($traceSpan)"
}
