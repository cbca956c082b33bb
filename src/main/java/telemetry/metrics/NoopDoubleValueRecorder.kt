/*
 * Double histogram sink that ignores every value, attribute set and context. NoopMeter returns it
 * from createDoubleHistogram.
 */
package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.telemetry.context.Context

object NoopDoubleValueRecorder : ValueRecorder<Double> {
    override fun record(
        value: Double,
        attributes: Attributes,
        context: Context?
    ) = Unit
}
