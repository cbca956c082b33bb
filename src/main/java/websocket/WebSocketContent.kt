/*
 * Builds the client's WebSocket upgrade request and checks the server's handshake answer. One
 * random key is made per instance: the headers carry it, and verify recomputes the expected accept
 * value from that same key, so the request and the check must use one instance.
 */
package websocket

import io.ktor.client.request.ClientUpgradeContent
import io.ktor.http.HttpHeaders
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.util.generateNonce
import io.ktor.util.encodeBase64
import io.ktor.utils.io.InternalAPI
import java.security.MessageDigest

/**
 * An [ClientUpgradeContent] that requests the websocket protocol.
 */
@OptIn(InternalAPI::class)
internal class WebSocketContent : ClientUpgradeContent() {
    /**
     * 16 random bytes, base64-encoded, serve as the handshake key; the key stays fixed for this
     * instance's lifetime.
     */
    private val secWebSocketKey: String = generateNonce(16).encodeBase64()

    override val headers: Headers =
        HeadersBuilder().apply {
            append(HttpHeaders.Upgrade, "websocket")
            append(HttpHeaders.Connection, "Upgrade")
            append(HttpHeaders.SecWebSocketKey, secWebSocketKey)
            append(HttpHeaders.SecWebSocketVersion, "13")
        }.build()

    /**
     * RFC 6455: the server must answer with base64(SHA-1(key + the protocol GUID)).
     */
    override fun verify(headers: Headers) {
        val serverAccept = headers[HttpHeaders.SecWebSocketAccept]
            ?: error("Server should specify header ${HttpHeaders.SecWebSocketAccept}")
        val expectedAccept = MessageDigest.getInstance("SHA-1")
            .digest((secWebSocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.ISO_8859_1))
            .encodeBase64()
        // A mismatch throws IllegalStateException that names both values; a missing header has
        // already thrown through error above.
        check(expectedAccept == serverAccept) {
            "Failed to verify server accept header. Expected: $expectedAccept, received: $serverAccept"
        }
    }

    override fun toString(): String = "WebSocketContent"
}
