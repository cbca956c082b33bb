/*
 * Marker capability an engine declares to show it supports WebSocket extensions.
 */
package websocket

import io.ktor.client.engine.HttpClientEngineCapability

public object WebSocketExtensionsCapability : HttpClientEngineCapability<Unit?> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebSocketExtensionsCapability) return false
        return true
    }

    /**
     * A fixed hash matches equals, which holds only for this object.
     */
    override fun hashCode(): Int = 806573237

    override fun toString(): String = "WebSocketExtensionsCapability"
}
