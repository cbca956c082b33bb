/*
 * Builds an HttpClient from an engine factory and a ClientConfig block. The engine is created with
 * the config's chained configure function. The client takes the success and redirect flags, and
 * the recorded hooks then run on it.
 */
package http.clientconfig

import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.Job

public object HttpClientFactory {
    public fun <T : HttpClientEngineConfig> create(
        engineFactory: HttpClientEngineFactory<T>,
        block: ClientConfig<T>.() -> Unit = {}
    ): HttpClient {
        val config = ClientConfig<T>().apply(block)

        val engine: HttpClientEngine = engineFactory.create(config.getConfigure())

        val client = HttpClient(engine) {
            expectSuccess = config.expectSuccess
            followRedirects = config.followRedirects
        }
        // The plugins installed through the config go onto the new client.
        config.applyClientHooks(client)
        val coroutineContext = client.coroutineContext[Job]!!

        // Ties the engine's lifetime to the client. When the client's Job completes, normally or
        // by cancellation, the engine is closed.
        coroutineContext.invokeOnCompletion { cause -> engine.close() }

        return client
    }
}
