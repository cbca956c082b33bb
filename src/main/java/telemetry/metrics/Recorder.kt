package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.collections.emptyAttributes
import aws.smithy.kotlin.runtime.telemetry.context.Context

/**
 * Records a numeric measurement; attributes default to emptyAttributes() and context to null.
 */
interface Recorder<T : Number> {
    fun record(
        value: T,
        attributes: Attributes = emptyAttributes(),
        context: Context? = null
    )
}
