/*
 * Counter-style sink that takes Long increments with optional attributes and context. NoopMeter
 * hands out NoopLongRecorder for it.
 */
package telemetry.metrics

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.smithy.kotlin.runtime.collections.emptyAttributes
import aws.smithy.kotlin.runtime.telemetry.context.Context

interface LongRecorder {
    fun add(
        value: Long,
        attributes: Attributes = emptyAttributes(),
        context: Context? = null
    )
}
