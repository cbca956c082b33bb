package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes as Attributes2
import aws.smithy.kotlin.runtime.telemetry.context.Context as ParentContext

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
