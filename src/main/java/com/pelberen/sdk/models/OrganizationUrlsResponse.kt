/*
 * Gson target for the organization endpoint response, with every field nullable. The JSON key
 * "recording" fills media, and wssReadOnly is parsed but never read by OrganizationUrls.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

data class OrganizationUrlsResponse(
    @SerializedName("tenant_id") val tenantId: String?,
    @SerializedName("openid") val openid: String?,
    @SerializedName("auth") val auth: String?,
    @SerializedName("wss") val wss: String?,
    @SerializedName("wss_read_only") val wssReadOnly: String?,
    @SerializedName("sip") val sip: String?,
    @SerializedName("xmpp") val xmpp: String?,
    @SerializedName("recording") val media: String?,
    @SerializedName("realm") val realm: String?,
    @SerializedName("api") val api: String?,
    @SerializedName("speed_test") val speedTest: String?,
)
