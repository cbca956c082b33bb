package telemetry.metrics

import attributes.Attributes2
import attributes.defaultAttributes
import kotlin.time.Duration
import tracing.ParentContext

fun ValueRecorder<Double>.recordSeconds(
    value: Duration,
    attributes: Attributes2 = defaultAttributes(),
    context: ParentContext? = null
) {
    // Sub-millisecond precision is dropped: 1.5s records 1.5, while 999µs records 0.0.
    record(value.inWholeMilliseconds.toDouble() / 1000, attributes, context)
}
