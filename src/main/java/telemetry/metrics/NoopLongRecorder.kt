/*
 * Long counter sink that ignores every value, attribute set and context. NoopMeter returns it from
 * createLongCounter.
 */
package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.telemetry.context.Context

object NoopLongRecorder : LongRecorder {
    override fun add(
        value: Long,
        attributes: Attributes,
        context: Context?
    ) = Unit
}
