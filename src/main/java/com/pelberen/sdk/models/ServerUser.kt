/*
 * Carries one user as the server sends it, with Gson keys matching the camelCase property names;
 * pttState has no annotation, is the only mutable field, and starts as PttState.None.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

data class ServerUser(
    @SerializedName("role") val role: String? =null,
    @SerializedName("phoneNumber") val phoneNumber:  String? =null,
    @SerializedName("displayName") val displayName: String? =null,
    @SerializedName("department") val department: String? =null,
    @SerializedName("userId") val userId: String? =null,
    @SerializedName("shortCode") val shortCode: String? =null,
    @SerializedName("permission") val permission: String? =null,
    @SerializedName("availability") val availability: Int? = null,
    var pttState: PttState? = PttState.None
)
