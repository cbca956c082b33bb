/*
 * Builds an event record serialized with Gson under snake_case keys. The companion factories stamp
 * the current epoch milliseconds, set the type and pick the reason: crash and unknown events get
 * Unknown, while eventDataFactory takes the reason from the caller. Each factory attaches
 * AdditionalDetails only for a non-null extra argument, and leaves user, device, network and
 * location fields null for the caller to fill.
 */
package com.pelberen.sdk.models.eventCollecting

import com.google.gson.annotations.SerializedName

data class EventCollectorData(
    var id: Int? = null,
    @SerializedName("reason") var eventCollectorReason: EventCollectorReason? = null,
    @SerializedName("event_type") var eventCollectorType: EventCollectorType? = null,
    @SerializedName("additional_details") var additionalDetails: AdditionalDetails? = null,
    @SerializedName("user_id") var userId: String? = null,
    @SerializedName("org_id") var orgId: String? = null,
    @SerializedName("user_name") var userName: String? = null,
    @SerializedName("app_version") var appVersion: String? = null,
    @SerializedName("network_type") var networkType: String? = null,
    @SerializedName("device_model") var deviceInfo: String? = null,
    @SerializedName("os_version") var osVersion: String? = null,
    @SerializedName("location") var location: Location? = null,
    @SerializedName("timestamp") var timestamp: Long? = null
) {
    companion object {
        fun crashEventFactory(eventCollectorType: EventCollectorType, crashLog: String? = null) =
            EventCollectorData().apply {
                this.eventCollectorType = eventCollectorType
                this.eventCollectorReason = EventCollectorReason.Unknown
                this.timestamp = System.currentTimeMillis()
                // With a null log, additionalDetails stays null rather than becoming an empty
                // details object.
                if (crashLog != null) {
                    this.additionalDetails = AdditionalDetails(stackTrace = crashLog)
                }
            }

        fun eventDataFactory(
            eventCollectorType: EventCollectorType,
            eventCollectorReason: EventCollectorReason,
            destinationId: String? = null
        ) = EventCollectorData().apply {
                this.eventCollectorType = eventCollectorType
                this.eventCollectorReason = eventCollectorReason
                this.timestamp = System.currentTimeMillis()
                // The destination id goes in its own slot, and destinationName stays null.
                if (destinationId != null) {
                    this.additionalDetails = AdditionalDetails(destinationId = destinationId)
                }
            }
        fun unknownEventDataFactory(
            eventCollectorType: EventCollectorType,
            additionalMessage: String? = null
        ) = EventCollectorData().apply {
                this.eventCollectorType = eventCollectorType
                this.eventCollectorReason = EventCollectorReason.Unknown
                this.timestamp = System.currentTimeMillis()
                // The message is stored as free_text in the serialized details.
                if (additionalMessage != null) {
                    this.additionalDetails = AdditionalDetails(freeText = additionalMessage)
                }
            }
    }
}
