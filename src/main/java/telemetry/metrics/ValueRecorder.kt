/*
 * Histogram sink. Unlike Recorder, its parameters have no defaults, so callers must pass
 * attributes and context.
 */
package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.telemetry.context.Context

interface ValueRecorder<T : Number> {
    fun record(
        value: T,
        attributes: Attributes,
        context: Context?
    )
}
