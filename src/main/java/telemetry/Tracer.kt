package telemetry

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.collections.emptyAttributes
import aws.smithy.kotlin.runtime.telemetry.trace.SpanKind
import aws.smithy.kotlin.runtime.telemetry.context.Context

/**
 * Unit responsible for creating spans
 */
public interface Tracer {

    /**
     * @param name Name of the span
     * @param initialAttributes Initial [Attributes] for the span
     * @param spanKind The [SpanKind] of the span
     * @param parentContext The parent [Context]
     */
    public fun createSpan(
        name: String,
        initialAttributes: Attributes = emptyAttributes(),
        spanKind: SpanKind = SpanKind.INTERNAL,
        parentContext: Context? = null,
    ): Span
}
