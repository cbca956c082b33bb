package telemetry

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.telemetry.trace.SpanKind
import aws.smithy.kotlin.runtime.telemetry.context.Context

/**
 * Tracer that ignores every argument and returns the shared NoOpSpan, so each span created through
 * it is the same object.
 */
internal object NoOpTracer : Tracer {
    override fun createSpan(
        name: String,
        initialAttributes: Attributes,
        spanKind: SpanKind,
        parentContext: Context?,
    ): Span {
        return NoOpSpan
    }
}
