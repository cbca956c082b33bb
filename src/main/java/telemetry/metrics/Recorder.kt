package telemetry.metrics

import attributes.Attributes2
import attributes.defaultAttributes
import tracing.ParentContext

/**
 * Records a numeric measurement; attributes default to defaultAttributes() and context to null.
 */
interface Recorder<T : Number> {
    fun record(
        value: T,
        attributes: Attributes2 = defaultAttributes(),
        context: ParentContext? = null
    )
}
