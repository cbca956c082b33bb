/*
 * A summary row for an asset lookup list, read from JSON through Gson name annotations. Its
 * display strings default to empty and are non-null, while the user, contact and policy fields
 * default to null. It inherits the id, the source and equality from AssetLookupItem.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import app.date.toEpochMillis
import com.google.gson.annotations.SerializedName

open class AssetLookupListItem(
        @SerializedName("DisplayName") val displayName: String = "",
        @SerializedName("DisplayEmail") val displayEmail: String = "",
        @SerializedName("IconUrl") val iconUrl: String = "",
        @SerializedName("PictureUrl") val pictureUrl: String = "",
        @SerializedName("LastActiveTime") val lastActiveTimeIso: String = "", //ISO Date time
        @SerializedName("Distance") val distance: Double = -1.0,
        @SerializedName("HasLocation") val hasLocation: Boolean = false,
        @SerializedName("Status") val status: Int = 0,
        @SerializedName("UserId") val userId: Long? = null,
        @SerializedName("UserName") val userName: String? = null,
        @SerializedName("Address") val address: String? = null,
        @SerializedName("Phone") val phone: String? = null,
        @SerializedName("Email") val email: String? = null,
        @SerializedName("PolicyName") val policyName: String? = null,
        @SerializedName("PolicyColorName") val colorName: String? = null,
        @SerializedName("PolicyColorCode") val colorCode: String? = null

) : AssetLookupItem() {

    /**
     * Passes lastActiveTimeIso straight to toEpochMillis with no null check, since this field is
     * non-null here, unlike the nullable one in the details item.
     */
    fun getLastActiveTimeMillis(): Long {
        val dateTime = lastActiveTimeIso.toEpochMillis()
        return dateTime
    }

    /**
     * Prints only the asset id, so an item with assetId 42 renders as "42".
     */
    override fun toString(): String = assetId.toString()

}
