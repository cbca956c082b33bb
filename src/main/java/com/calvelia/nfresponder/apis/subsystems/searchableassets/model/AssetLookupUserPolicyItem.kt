/*
 * Gson model of a user tied to a policy, stored as one kind of AssetLookupItem and parallel to
 * AssetLookupUserItem. Several JSON keys differ: ColorName and ColorCode instead of
 * PolicyColorName and PolicyColorCode, and PrimaryEmail, PrimaryPhone and PrimaryAddress for the
 * contact fields. It also carries coordinates and a UserPolicyId. The display name, the
 * last-location millis (-1 when absent) and the Status mapping work as in that class.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import app.date.toEpochMillis
import util.ifNullOrEmpty
import com.google.gson.annotations.SerializedName

class AssetLookupUserPolicyItem(
    @SerializedName("UserId")
    val userId: Long = -1,

    @SerializedName("PolicyName")
    val policyName: String? = null,

    @SerializedName("ColorName")
    private val colorName: String? = null,

    @SerializedName("ColorCode")
    val colorCode: String? = null,

    @SerializedName("IconUrl")
    val iconUrl: String? = null,

    @SerializedName("PictureUrl")
    val pictureUrl: String? = null,

    @SerializedName("PrimaryEmail")
    val email: String? = null,

    @SerializedName("PrimaryPhone")
    val phone: String? = null,

    @SerializedName("PrimaryAddress")
    val address: String? = null,

    @SerializedName("PrimaryLatitude")
    private val latitude: Float? = null,

    @SerializedName("PrimaryLongitude")
    private val longitude: Float? = null,

    @SerializedName("AvailabilityId")
    private val availabilityId: Int = -1,

    @SerializedName("LastLocationDateTime")
    private val lastLocationDateTimeIso: String? = null,

    @SerializedName("DisplayName")
    private val userDisplayNameAsAsset: String? = null,

    @SerializedName("UserDisplayName")
    private val userDisplayNameAsUser: String? = null,

    @SerializedName("OrdinalNumber")
    val alias: String? = null,

    @SerializedName("UserPolicyId")
    val userPolicyId: String? = null,
): AssetLookupItem() {
    /**
     * The only fallback after DisplayName is UserDisplayName, then "". Unlike AssetLookupUserItem,
     * there is no user name to fall back on.
     */
    val displayName: String
        get() = ifNullOrEmpty(userDisplayNameAsAsset, userDisplayNameAsUser ?: "")

    val lastLocationDateTime: Long
        get() = if (lastLocationDateTimeIso != null) lastLocationDateTimeIso.toEpochMillis() else -1

    /** Set once the full record has been fetched by the asset log store. */
    var isLoaded: Boolean = false

    fun getHasDisplayName(): Boolean = displayName.isNotBlank()
    val status: Status
        get() = Status.fromAvailabilityId(availabilityId)

    /**
     * A separate type from AssetLookupUserItem.Status, so values of the two enums cannot be
     * compared or assigned to each other despite having the same codes.
     */
    enum class Status(private val serverCode: Int) {
        None(-1), NotInstalled(0), Online(1), Offline(2);

        companion object
        {
            fun fromAvailabilityId(availabilityId: Int?): Status
            {
                return Status.values().find { availabilityId != null && it.serverCode == availabilityId } ?: None
            }
        }
    }
}
