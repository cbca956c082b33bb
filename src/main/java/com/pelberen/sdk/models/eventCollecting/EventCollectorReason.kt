/*
 * Lists the reasons an event can carry. Each constant has a wire string that both Gson (through
 * SerializedName) and fromValue use, so the two strings of a constant must stay identical.
 */
package com.pelberen.sdk.models.eventCollecting

import com.google.gson.annotations.SerializedName

enum class EventCollectorReason(val value: String) {
    @SerializedName("no_reception")
    NoReception("no_reception"),

    @SerializedName("sip_disconnected")
    SipDisconnected("sip_disconnected"),

    @SerializedName("destination_busy")
    DestinationBusy("destination_busy"),

    @SerializedName("destination_unavailable")
    DestinationUnavailable("destination_unavailable"),

    @SerializedName("time_out")
    TimeOut("time_out"),

    @SerializedName("not_registered")
    NotRegistered("not_registered"),

    @SerializedName("terminated")
    Terminated("terminated"),

    @SerializedName("forbidden")
    Forbidden("forbidden"),

    @SerializedName("deactivated")
    Deactivated("deactivated"),

    @SerializedName("no_gps")
    NoGps("no_gps"),

    @SerializedName("by_user_choice")
    ByUserChoice("by_user_choice"),

    @SerializedName("unknown")
    Unknown("unknown");

    companion object {
        /**
         * Scans every constant in declaration order and returns the first whose value equals the
         * input. A null or unrecognised string gives null, not Unknown, so callers must handle
         * null.
         */
        fun fromValue(value: String?): EventCollectorReason? {
            for (type in values()) {
                if (type.value == value) {
                    return type
                }
            }
            return null
        }
    }
}
