package io.ktor.client.engine.cio

import io.ktor.http.cio.ConnectionOptions
import io.ktor.client.engine.HttpClientEngineConfig as HttpEngineConfig

/**
 * Configuration handed to [CIOEngine].
 */
public class d_2 : HttpEngineConfig() {
    private val e: m_2 = m_2()
    private val f: ConnectionOptions = ConnectionOptions()
    /**
     * These values are fixed at construction: 1000 and 15000L, read back through f() and g().
     */
    private var g: Int = 1000
    private var h: Long = 15000L

    public fun d(): m_2 = e

    public fun e(): ConnectionOptions = f

    public fun f(): Int = g

    public fun g(): Long = h
}
