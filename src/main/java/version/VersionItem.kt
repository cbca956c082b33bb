/*
 * Gson-mapped record of one app type's latest and lowest supported version strings, with JSON keys
 * fixed by SerializedName.
 */
package version

import com.google.gson.annotations.SerializedName

data class VersionItem(
    @SerializedName("_id")
    val id: String,
    @SerializedName("MobileAppType")
    val mobileAppType: Int,
    @SerializedName("LatestVerion")
    val latestVersion: String,
    @SerializedName("LowestSupportedVersion")
    val lowestVersion: String
)
