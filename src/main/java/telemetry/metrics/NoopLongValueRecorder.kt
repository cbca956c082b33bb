/*
 * Long histogram sink that ignores every value, attribute set and context. NoopMeter returns it
 * from createLongHistogram.
 */
package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.telemetry.context.Context

object NoopLongValueRecorder : ValueRecorder<Long> {
    override fun record(
        value: Long,
        attributes: Attributes,
        context: Context?
    ) = Unit
}
