/*
 * Pairs a plain WebSocketSession with the HttpClientCall it came from. Channels, frame size,
 * masking, extensions, send and flush all forward to the wrapped session, and coroutineContext is
 * that session's own, so both share one job. Unlike the delegating variant, it implements only
 * WebSocketSession, so ping interval, timeout, close reason and start are not exposed through it.
 */
package websocket

import io.ktor.client.call.HttpClientCall
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.WebSocketExtension
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlin.coroutines.CoroutineContext

/**
 * Session with delegate for [call].
 */
internal class CallWebSocketSession(private val call: HttpClientCall, session: WebSocketSession) : WebSocketSession {
    private val session: WebSocketSession = session

    override val coroutineContext: CoroutineContext
        get() = session.coroutineContext

    override val incoming: ReceiveChannel<Frame>
        get() = session.incoming

    override val outgoing: SendChannel<Frame>
        get() = session.outgoing

    override var maxFrameSize: Long
        get() = session.maxFrameSize
        set(value) {
            session.maxFrameSize = value
        }

    /**
     * Suspends exactly as the wrapped session's send does; nothing is buffered here.
     */
    override suspend fun send(frame: Frame) {
        session.send(frame)
    }

    override suspend fun flush() {
        session.flush()
    }

    override var masking: Boolean
        get() = session.masking
        set(value) {
            session.masking = value
        }

    override val extensions: List<WebSocketExtension<*>>
        get() = session.extensions

    /**
     * Cancels the shared context, which ends the wrapped session too.
     */
    @Deprecated("Use cancel() instead.", ReplaceWith("cancel()"), level = DeprecationLevel.ERROR)
    override fun terminate() {
        cancel()
    }
}
