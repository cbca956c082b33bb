/*
 * Top-level Gson body sent to the user upsert endpoint, wrapping user, OS and device details.
 */
package firebase.userupdates

import com.google.gson.annotations.SerializedName

/**
 * source defaults to the periodic marker when the caller omits it.
 */
data class UserUpdateRequest(
    @SerializedName("UpdatePolicy") val updatePolicy: Int,
    @SerializedName("Locale") val locale: String,
    @SerializedName("User") val user: User,
    @SerializedName("MobileBundleId") val mobileBundleId: String,
    @SerializedName("OS") val os: OS,
    @SerializedName("DeviceDetails") val deviceDetails: DeviceDetails,
    @SerializedName("Source") val source: String? = "** Periodic **"
)
