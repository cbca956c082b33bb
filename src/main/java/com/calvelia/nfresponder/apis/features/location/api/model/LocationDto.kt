package com.calvelia.nfresponder.apis.features.location.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO — Data Transfer Object.
 */
@Serializable
data class LocationDto(
    @SerialName("OrganizationId") val orgId: Long,
    @SerialName("MobileUserId") val mobileUserId: Long,
    @SerialName("Latitude") val latitude: Double,
    @SerialName("Longtitude") val longitude: Double,
    @SerialName("IsCell") val isCell: Boolean,
    @SerialName("SecurityToken") val securityToken: String,
    @SerialName("DeviceId") val deviceId: String,
    @SerialName("BatteryLevel") val batteryLevel: Int,
    @SerialName("FakeLoc") val fakeLoc: Boolean,
    @SerialName("RealTimeStamp") val realTimeStamp: Long?,
    @SerialName("AgeInSeconds") val ageInSeconds: Long?,
    @SerialName("Accuracy") val accuracy: Double?,
    @SerialName("Heading") val heading: Double?,
    @SerialName("Speed") val speed: Double?,
    @SerialName("FloorStr") val floor: String?,
    @SerialName("LocationType") val locationType: String?,
    @SerialName("Log") val log: String?
)
