package websocket

import io.ktor.client.request.ClientUpgradeContent as UpgradeContent
import io.ktor.http.HttpHeaders as HeaderNames
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.util.generateNonce
import util.encodeBase64

/**
 * An [UpgradeContent] that requests the websocket protocol.
 */
internal class WebSocketContent : UpgradeContent() {
    /**
     * RFC 6455 expects base64 of 16 random bytes. The key is fixed per instance, so use one
     * instance per handshake.
     */
    private val secWebSocketKey: String = encodeBase64(generateNonce(16))

    /**
     * Declared after secWebSocketKey because initialisers run in order, and the key must exist
     * before this builds.
     */
    override val headers: Headers =
        HeadersBuilder().apply {
            append(HeaderNames.Upgrade, "websocket")
            append(HeaderNames.Connection, "Upgrade")
            append(HeaderNames.SecWebSocketKey, secWebSocketKey)
            // 13 is the version RFC 6455 defines.
            append(HeaderNames.SecWebSocketVersion, "13")
        }.build()

    override fun toString(): String = "WebSocketContent"
}
