package version

import com.google.gson.annotations.SerializedName

/**
 * Response of MobileApp/SupportedVersions: one entry per mobile app type.
 */
data class SupportedVersions(
    @SerializedName("Versions")
    val versions: List<VersionItem> = emptyList(),
)
