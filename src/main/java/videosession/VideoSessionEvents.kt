/*
 * Contract for reporting stream start and end and for getting the video connection configuration.
 */
package videosession

import app.turn.config.TurnServerConfig

interface VideoSessionEvents {
    suspend fun notifyStreamCreated()
    suspend fun getMtxVideoConnection(): TurnServerConfig
    suspend fun notifyStreamDestroyed()
}
