package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes as Attributes2
import aws.smithy.kotlin.runtime.collections.emptyAttributes as defaultAttributes
import aws.smithy.kotlin.runtime.telemetry.context.Context as ParentContext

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
