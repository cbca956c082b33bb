package telemetry.metrics

import attributes.Attributes2
import tracing.ParentContext

/**
 * Discards every value; shared by all long histograms from NoopMeter.
 */
object NoopLongValueRecorder : ValueRecorder<Long> {
    override fun record(
        value: Long,
        attributes: Attributes2,
        context: ParentContext?
    ) = Unit
}
