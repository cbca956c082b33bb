package telemetry

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.telemetry.trace.SpanKind
import aws.smithy.kotlin.runtime.telemetry.context.Context as ParentTraceContext

internal object NoOpTracer : Tracer {
    override fun createSpan(
        name: String,
        initialAttributes: Attributes,
        spanKind: SpanKind,
        parentContext: ParentTraceContext?,
    ): Span {
        // Always the shared NoOpSpan, whatever name, attributes, kind or parent are passed.
        return NoOpSpan
    }
}
