/*
 * Implements the video session events by passing each call to the API. Stream creation and
 * destruction become session-update posts that carry an event name string, and the connection
 * request is forwarded unchanged.
 */
package videosession

import app.turn.config.TurnServerConfig
import app.turn.config.UpdateOpenTokSessionRequest

/**
 * Reports stream lifecycle events and fetches the video connection through [VideoSessionApi].
 */
class StreamEventReporter(
    private val service: VideoSessionApi,
) : VideoSessionEvents {
    override suspend fun notifyStreamCreated() {
        service.updateOpenTokSession(UpdateOpenTokSessionRequest("streamCreated"))
    }

    override suspend fun getMtxVideoConnection(): TurnServerConfig {
        return service.getMtxVideoConnection()
    }

    override suspend fun notifyStreamDestroyed() {
        service.updateOpenTokSession(UpdateOpenTokSessionRequest("streamDestroyed"))
    }
}
