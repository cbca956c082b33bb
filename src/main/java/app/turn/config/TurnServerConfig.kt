/*
 * Holds a WebRTC URL and credentials, with JSON keys mapped by Gson.
 */
package app.turn.config

import com.google.gson.annotations.SerializedName

class TurnServerConfig(
    @SerializedName("WebRtcUrl") val webRtcUrl: String,
    @SerializedName("userName") val username: String,
    @SerializedName("password") val password: String
)
