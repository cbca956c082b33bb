package telemetry.metrics

import attributes.Attributes2
import attributes.defaultAttributes
import tracing.ParentContext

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
