package app.turn.config

import com.google.gson.annotations.SerializedName

/**
 * Body of UpdateOpenTokSession: the stream event to report, e.g. "streamCreated".
 */
data class UpdateOpenTokSessionRequest(
    @SerializedName("EventType") val eventType: String,
)
