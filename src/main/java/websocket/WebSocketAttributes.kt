/*
 * Defines the typed attribute key for negotiated WebSocket extensions and this package's logger.
 */
package websocket

import io.ktor.websocket.WebSocketExtension
import kotlin.reflect.typeOf
import logging.createLogger
import org.slf4j.Logger
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.AttributeKey

/**
 * Websocket extensions list attribute key.
 */
public val extensionsAttributeKey: AttributeKey<List<WebSocketExtension<*>>> =
    AttributeKey(
        name = "Websocket extensions",
        type = TypeInfo(
            List::class,
            try {
                // If reflecting the full generic type throws, the key falls back to a TypeInfo
                // with a null Kotlin type.
                typeOf<List<WebSocketExtension<*>>>()
            } catch (e: Throwable) {
                null
            },
        ),
    )

internal val logger: Logger = createLogger("io.ktor.client.plugins.websocket.WebSockets")
