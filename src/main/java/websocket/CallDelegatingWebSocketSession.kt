/*
 * Wraps a DefaultWebSocketSession together with the HttpClientCall that opened it, so the pair can
 * travel as one session. Apart from terminate, each member forwards straight to the delegate: the
 * channels, frame size, masking, ping and timeout settings are read and written on it, and start,
 * send and flush are passed through. Because coroutineContext is the delegate's own, the wrapper
 * and the delegate share one scope and job, so cancelling either one ends both.
 */
package websocket

import io.ktor.client.call.HttpClientCall
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketExtension
import io.ktor.websocket.WebSocketSession
import io.ktor.utils.io.InternalAPI
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlin.coroutines.CoroutineContext

@OptIn(InternalAPI::class)
internal class CallDelegatingWebSocketSession(val call: HttpClientCall, delegate: DefaultWebSocketSession) : WebSocketSession, DefaultWebSocketSession {

    private val delegate: DefaultWebSocketSession = delegate

    override val coroutineContext: CoroutineContext
        get() = delegate.coroutineContext

    override val incoming: ReceiveChannel<Frame>
        get() = delegate.incoming

    override val outgoing: SendChannel<Frame>
        get() = delegate.outgoing

    /**
     * Nothing is stored here; reads and writes both go to the delegate, so a change is seen by
     * anyone else holding it.
     */
    override var maxFrameSize: Long
        get() = delegate.maxFrameSize
        set(value) {
            delegate.maxFrameSize = value
        }

    /**
     * Passes the negotiated extension list on unchanged; the wrapper keeps no copy of it.
     */
    override fun start(negotiatedExtensions: List<WebSocketExtension<*>>) {
        delegate.start(negotiatedExtensions)
    }

    override suspend fun send(frame: Frame) {
        delegate.send(frame)
    }

    override suspend fun flush() {
        delegate.flush()
    }

    override var masking: Boolean
        get() = delegate.masking
        set(value) {
            delegate.masking = value
        }

    override val extensions: List<WebSocketExtension<*>>
        get() = delegate.extensions

    override var pingIntervalMillis: Long
        get() = delegate.pingIntervalMillis
        set(value) {
            delegate.pingIntervalMillis = value
        }

    override var timeoutMillis: Long
        get() = delegate.timeoutMillis
        set(value) {
            delegate.timeoutMillis = value
        }

    override val closeReason: Deferred<CloseReason?>
        get() = delegate.closeReason

    /**
     * Cancels the shared context, which ends the delegate too.
     */
    @Deprecated("Use cancel() instead.", ReplaceWith("cancel()"), level = DeprecationLevel.ERROR)
    override fun terminate() {
        cancel()
    }
}
