package io.ktor.client.engine.cio

import io.ktor.client.engine.HttpClientEngineFactory as HttpEngineFactory
import io.ktor.client.engine.HttpClientEngine

/**
 * Each create call builds a fresh d_2, applies block to it, then wraps it in CIOEngine.
 */
public data object CIO : HttpEngineFactory<d_2> {
    /**
     * Creates a [CIOEngine] from a new [d_2] configured by [block].
     */
    public override fun create(block: d_2.() -> Unit): HttpClientEngine =
        CIOEngine(d_2().apply(block))

    /**
     * String representation of this factory.
     */
    public override fun toString(): String = "CIO"
}
