/*
 * Gson model of message content: optional text, audio URL, duration in seconds and size in bytes.
 */
package app.net.model

import com.google.gson.annotations.SerializedName

data class ChatPayload(
    @SerializedName("text") val text: String? = null,
    @SerializedName("audioUrl") val audioUrl: String? = null,
    @SerializedName("durationInSec") val durationInSec: Double? = null,
    @SerializedName("sizeInBytes") val sizeInBytes: Long? = null,
)
