/*
 * Marker capability an engine declares to show it supports WebSocket.
 */
package websocket

import io.ktor.client.engine.HttpClientEngineCapability

/**
 * A capability that indicates that WebSocket is supported.
 */
public object WebSocketCapability : HttpClientEngineCapability<Unit?> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebSocketCapability) return false
        return true
    }

    /**
     * A fixed hash keeps hashCode consistent with equals, which accepts only this object.
     */
    override fun hashCode(): Int = -1146563391

    override fun toString(): String = "WebSocketCapability"
}
