package io.ktor.client.engine.cio

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.HttpClientEngine

/**
 * Each create call builds a fresh CIOEngineConfig, applies block to it, then wraps it in CIOEngine.
 */
public data object CIO : HttpClientEngineFactory<CIOEngineConfig> {
    /**
     * Creates a [CIOEngine] from a new [CIOEngineConfig] configured by [block].
     */
    public override fun create(block: CIOEngineConfig.() -> Unit): HttpClientEngine =
        CIOEngine(CIOEngineConfig().apply(block))

    /**
     * String representation of this factory.
     */
    public override fun toString(): String = "CIO"
}
