package telemetry.metrics

import attributes.Attributes2
import tracing.ParentContext

/**
 * Discards every value; shared by all counters from NoopMeter.
 */
object NoopLongRecorder : LongRecorder {
    override fun add(
        value: Long,
        attributes: Attributes2,
        context: ParentContext?
    ) = Unit
}
