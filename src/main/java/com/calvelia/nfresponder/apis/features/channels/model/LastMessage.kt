/*
 * Maps the latest message of a channel from JSON, with Parcelize generating its parcel code so it
 * can be nested inside Channel. The fields stay private and are reached through getters. getTime
 * turns the raw time string into a Date, and isText and isVoice classify the message by a
 * substring of payloadType.
 */
package com.calvelia.nfresponder.apis.features.channels.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Parcelize
data class LastMessage(
    @SerializedName(value = "messageId")
    private val messageId: String? = null,
    @SerializedName(value = "organizationId")
    private val organizationId: Long? = null,
    @SerializedName(value = "user")
    private val user: MessageUser? = null,
    @SerializedName(value = "time")
    private val time: String? = null,
    @SerializedName(value = "group")
    private val group: MessageGroup? = null,
    @SerializedName(value = "broadCastToClients")
    private val broadCastToClients: Boolean? = null,
    @SerializedName(value = "commandSourceType")
    private val commandSourceType: Int? = null,
    @SerializedName(value = "externalUserId")
    private val externalUserId: String? = null,
    @SerializedName(value = "payloadType")
    private val payloadType: String? = null,
    @SerializedName(value = "payload")
    private val payload: MessagePayload? = null
): Parcelable {
    /**
     * A new formatter is built on each call, set to UTC so the trailing Z is treated as UTC. The
     * pattern with milliseconds is tried first, and the pattern without them is tried only if the
     * first one throws. A null time, or a string that neither pattern parses, returns null.
     */
    fun getTime(): Date? {
        var timeValue: Date? = null
        time?.let {
            try {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                timeValue = format.parse(it)
            } catch (e: Exception) {
                try {
                    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    timeValue = format.parse(it)
                } catch (e: Exception) {
                    // Unable to parse time string
                }
            }
        }
        return timeValue
    }

    fun getExternalUserId(): String? {
        return externalUserId
    }

    fun getPayload(): MessagePayload? {
        return payload
    }

    fun getUser(): MessageUser? {
        return user
    }

    fun isText(): Boolean {
        // The match is a case-insensitive substring search, so "TEXT_MESSAGE" gives true. A null
        // payloadType gives null, and the == true test turns that into false.
        return payloadType?.contains("text", true) == true
    }

    fun isVoice(): Boolean {
        // This works like isText, so a payloadType containing both words makes both checks true.
        return payloadType?.contains("voice", true) == true
    }
}
