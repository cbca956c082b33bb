package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes as Attributes2
import aws.smithy.kotlin.runtime.telemetry.context.Context as ParentContext

/**
 * Like Recorder, but with no defaults; recordSeconds adds them for durations.
 */
interface ValueRecorder<T : Number> {
    fun record(
        value: T,
        attributes: Attributes2,
        context: ParentContext?
    )
}
