package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes as Attributes2
import aws.smithy.kotlin.runtime.telemetry.context.Context as ParentContext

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
