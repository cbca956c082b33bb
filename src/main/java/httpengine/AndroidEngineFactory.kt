/*
 * Builds ktor HTTP engines from AndroidEngineConfig. create applies the caller's block to a new
 * config, then copies the timeouts, the HTTPS and request hooks, pipelining and the proxy into
 * ktor's own Android engine config. Since this is a singleton object, equality is true for any
 * AndroidEngineFactory, and the hash is a fixed value.
 */
package httpengine

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.AndroidClientEngine
import io.ktor.client.engine.HttpClientEngineFactory

object AndroidEngineFactory : HttpClientEngineFactory<AndroidEngineConfig> {

    override fun toString(): String {
        return "Android"
    }

    override fun create(block: AndroidEngineConfig.() -> Unit): HttpClientEngine {
        // Any setting the block leaves unset keeps its default from AndroidEngineConfig.
        val config = AndroidEngineConfig().apply(block)
        // The engine takes ktor's own config class, so the settings are carried over to one.
        return AndroidClientEngine(io.ktor.client.engine.android.AndroidEngineConfig().also {
            it.connectTimeout = config.connectTimeoutMillis
            it.socketTimeout = config.socketTimeoutMillis
            it.sslManager = config.httpsConfigurer
            it.requestConfig = config.httpConfigurer
            it.pipelining = config.pipelining
            it.proxy = config.proxy
        })

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AndroidEngineFactory) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return 885084173
    }
}
