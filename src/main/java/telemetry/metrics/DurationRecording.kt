package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes as Attributes2
import aws.smithy.kotlin.runtime.collections.emptyAttributes as defaultAttributes
import kotlin.time.Duration
import aws.smithy.kotlin.runtime.telemetry.context.Context as ParentContext

fun ValueRecorder<Double>.recordSeconds(
    value: Duration,
    attributes: Attributes2 = defaultAttributes(),
    context: ParentContext? = null
) {
    // Sub-millisecond precision is dropped: 1.5s records 1.5, while 999µs records 0.0.
    record(value.inWholeMilliseconds.toDouble() / 1000, attributes, context)
}
