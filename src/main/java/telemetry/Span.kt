package telemetry

import aws.smithy.kotlin.runtime.collections.AttributeKey
import aws.smithy.kotlin.runtime.telemetry.trace.SpanStatus
import java.io.Closeable

/**
 * Represents a span.
 */
public interface Span : Closeable {

    /**
     * Set this span status
     */
    public fun setStatus(status: SpanStatus)

    /**
     * Add a single key/value pair
     */
    public fun <T : Any> setAttribute(key: AttributeKey<T>, value: T)

    /**
     * Ends this span
     */
    override fun close()
}
