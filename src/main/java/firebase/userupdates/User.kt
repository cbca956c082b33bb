/*
 * Gson body for the user part of an update request, keyed by capitalised field names.
 */
package firebase.userupdates

import com.google.gson.annotations.SerializedName

/**
 * fcmToken is the only var; every other field is fixed at construction.
 */
data class User(
    @SerializedName("UserId") val userId: Long,
    @SerializedName("DeviceId") val deviceId: String,
    @SerializedName("InstalledVersion") val installedVersion: String,
    @SerializedName("PhoneModelName") val phoneModelName: String,
    @SerializedName("OsVersion") val osVersion: String,
    @SerializedName("Capabilities") val capabilities: Int,
    @SerializedName("MethodId") val methodId: Int,
    @SerializedName("FcmToken") var fcmToken: String,
    @SerializedName("PushPolicy") val pushPolicy: Int
)
