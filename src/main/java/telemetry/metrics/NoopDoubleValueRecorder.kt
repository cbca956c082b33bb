package telemetry.metrics

import attributes.Attributes2
import tracing.ParentContext

/**
 * Discards every value; shared by all double histograms from NoopMeter.
 */
object NoopDoubleValueRecorder : ValueRecorder<Double> {
    override fun record(
        value: Double,
        attributes: Attributes2,
        context: ParentContext?
    ) = Unit
}
