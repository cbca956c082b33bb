package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes as Attributes2
import aws.smithy.kotlin.runtime.collections.emptyAttributes as defaultAttributes
import aws.smithy.kotlin.runtime.telemetry.context.Context as ParentContext

/**
 * Returned by createLongCounter; add() shares Recorder's argument defaults.
 */
interface LongRecorder {
    fun add(
        value: Long,
        attributes: Attributes2 = defaultAttributes(),
        context: ParentContext? = null
    )
}
