package telemetry

import aws.smithy.kotlin.runtime.collections.AttributeKey
import aws.smithy.kotlin.runtime.telemetry.trace.SpanStatus

/**
 * Span whose status, attribute and close calls all do nothing, so tracing code can run unchanged
 * without recording anything.
 */
internal object NoOpSpan : Span {
    private val NAME = "NoOpSpan"

    override fun setStatus(status: SpanStatus) {
    }

    override fun <T : Any> setAttribute(key: AttributeKey<T>, value: T) {
    }

    override fun close() {
    }
}
