package telemetry.metrics

import attributes.Attributes2
import tracing.ParentContext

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
