/*
 * Names the kinds of event the collector reports: push-to-talk results, app crashes, SIP and XMPP
 * link drops and recoveries, connectivity and location changes, REST failures and network reports.
 * Each constant's value repeats its SerializedName, so Gson and fromValue map the same strings.
 */
package com.pelberen.sdk.models.eventCollecting

import com.google.gson.annotations.SerializedName

enum class EventCollectorType(val value: String) {
    @SerializedName("ptt_failure")
    PttFailure("ptt_failure"),

    @SerializedName("ptt_pending")
    PttPending("ptt_pending"),

    @SerializedName("ptt_busy")
    PttBusy("ptt_busy"),

    @SerializedName("app_crash")
    AppCrash("app_crash"),

    @SerializedName("sip_disconnection")
    SipDisconnection("sip_disconnection"),

    @SerializedName("sip_reconnection")
    SipReconnection("sip_reconnection"),

    @SerializedName("xmpp_disconnection")
    XmppDisconnection("xmpp_disconnection"),

    @SerializedName("xmpp_reconnection")
    XmppReconnection("xmpp_reconnection"),

    @SerializedName("no_connectivity")
    NoConnectivity("no_connectivity"),

    @SerializedName("connectivity_change")
    ConnectivityChange("connectivity_change"),

    @SerializedName("poor_connection")
    PoorConnection("poor_connection"),

    @SerializedName("good_connection")
    GoodConnection("good_connection"),

    @SerializedName("lost_location")
    LostLocation("lost_location"),

    @SerializedName("location_reconnection")
    LocationReconnection("location_reconnection"),

    @SerializedName("rest_failure")
    RESTFailure("rest_failure"),

    @SerializedName("network_report")
    NetworkReport("network_report");

    companion object {
        /**
         * Looks up a constant by wire string with a linear pass over values(). For example,
         * "rest_failure" returns RESTFailure. Null, a different case such as "REST_FAILURE", or
         * any string not listed returns null.
         */
        fun fromValue(value: String?): EventCollectorType? {
            for (type in values()) {
                if (type.value == value) {
                    return type
                }
            }
            return null
        }
    }
}
