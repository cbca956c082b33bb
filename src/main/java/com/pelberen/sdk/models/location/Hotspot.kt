/*
 * Gson model of one indoor hotspot, with name, type, floor, building, two MAC address strings and
 * a nested Geolocation; every field but geoLocation is nullable and defaults to null.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

/**
 * validityTime is read only from the key spelled validitiy_time, and geoLocation defaults to a
 * 0.0, 0.0 Geolocation.
 */
data class Hotspot(
    @SerializedName("location_name")
    val locationName: String? = null,
    @SerializedName("metadata")
    val metadata: String? = null,
    @SerializedName("validitiy_time")
    val validityTime: Int? = null,
    @SerializedName("organization_id")
    val organizationId: String? = null,
    @SerializedName("mac_address_1")
    val macAddress1: String? = null,
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("mac_address_2")
    val macAddress2: String? = null,
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("floor")
    val floor: Int? = null,
    @SerializedName("hotspot_type")
    val hotspotType: String? = null,
    @SerializedName("building")
    val building: Int? = null,
    @SerializedName("geolocation")
    val geoLocation: Geolocation = Geolocation()
)
