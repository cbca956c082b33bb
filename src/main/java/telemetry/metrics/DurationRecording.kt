/*
 * Adds a helper that reports a Duration to a Double recorder in seconds.
 */
package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.collections.emptyAttributes
import kotlin.time.Duration
import aws.smithy.kotlin.runtime.telemetry.context.Context

fun ValueRecorder<Double>.recordSeconds(
    value: Duration,
    attributes: Attributes = emptyAttributes(),
    context: Context? = null
) {
    // Sub-millisecond parts are truncated. For example, 2.3456 s becomes 2345 ms, which is
    // recorded as 2.345.
    record(value.inWholeMilliseconds.toDouble() / 1000, attributes, context)
}
