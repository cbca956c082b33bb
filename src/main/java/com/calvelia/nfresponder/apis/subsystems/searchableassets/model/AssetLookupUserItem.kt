/*
 * Gson model of a user returned by an asset lookup, stored as one kind of AssetLookupItem. Raw
 * server fields stay private and are exposed only through derived getters. The display name falls
 * back across three name fields. The last-location time becomes epoch millis, or -1 when absent.
 * The availability code maps to the nested Status enum. toString yields just the user id.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import app.date.toEpochMillis
import util.ifNullOrEmpty
import com.google.gson.annotations.SerializedName

class AssetLookupUserItem(
    @SerializedName("DisplayName")
    private val userDisplayNameAsAsset: String? = null,

    @SerializedName("IconUrl")
    val iconUrl: String? = null,

    @SerializedName("status")
    private val statusId: Int = -1,

    @SerializedName("UserId")
    val userId: Long = -1,

    @SerializedName("UserName")
    private val userName: String? = null,

    @SerializedName("Address")
    val address: String? = null,

    @SerializedName("Phone")
    val phone: String? = null,

    @SerializedName("Email")
    val email: String? = null,

    @SerializedName("PictureUrl")
    val pictureUrl: String? = null,

    @SerializedName("PolicyName")
    val policyName: String? = null,

    @SerializedName("PolicyColorName")
    private val colorName: String? = null,

    @SerializedName("PolicyColorCode")
    val colorCode: String? = null,

    @SerializedName("AvailabilityId")
    private val availabilityId: Int = -1,

    @SerializedName("LastLocationDateTime")
    private val lastLocationDateTimeIso: String? = null,

    @SerializedName("UserDisplayName")
    private val userDisplayNameAsUser: String? = null,

    @SerializedName("OrdinalNumber")
    val alias: String? = null,
): AssetLookupItem() {
    /**
     * The fallback passed to ifNullOrEmpty is UserDisplayName, then UserName, then "". For
     * example, with both display names null and UserName "jdoe", the fallback is "jdoe".
     */
    val displayName: String
        get() = ifNullOrEmpty(userDisplayNameAsAsset, userDisplayNameAsUser ?: userName ?: "")

    /**
     * Gives -1 when LastLocationDateTime is absent, so callers must test for -1 before treating
     * the value as a time.
     */
    val lastLocationDateTime: Long
        get() = if (lastLocationDateTimeIso != null) lastLocationDateTimeIso.toEpochMillis() else -1

    /** Set once the full record has been fetched by the asset log store. */
    var isLoaded: Boolean = false

    /**
     * False both for an empty name and for one that is only whitespace.
     */
    fun getHasDisplayName(): Boolean = displayName.isNotBlank()
    val status: Status
        get() = Status.fromAvailabilityId(availabilityId)

    enum class Status(private val serverCode: Int) {
        None(-1), NotInstalled(0), Online(1), Offline(2);

        companion object
        {
            // A null id fails the predicate for every constant, so it yields None. An unknown code
            // such as 5 also falls through to None, while 1 gives Online.
            fun fromAvailabilityId(availabilityId: Int?): Status
            {
                return Status.values().find { availabilityId != null && it.serverCode == availabilityId } ?: None
            }
        }
    }

    /**
     * Returns only the id, so an item without a UserId prints as "-1".
     */
    override fun toString(): String {
        return userId.toString()
    }
}
