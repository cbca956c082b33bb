/*
 * Holds the full details of one asset as read from JSON through Gson name annotations, and extends
 * the lookup base so identity and equality rest on assetId and assetExternalId. The nested
 * AssetCategory and AssetType describe the asset's category code and type record, and the email,
 * phone and dynamic detail arrays are internal to the module. The last active time arrives as an
 * ISO string and is turned into epoch milliseconds only when asked for.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import app.date.toEpochMillis
import asset.DynamicDetails
import asset.EmailDescriptor
import asset.PhoneDescriptor
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The constructor is internal, so only code in this module can build an instance directly. Every
 * parameter except assetType has a default, and most strings default to empty rather than null.
 */
class AssetLookupDetailsItem internal constructor(
    @SerializedName("DisplayName") val displayName: String? = "",
    @SerializedName("FirstName") val firstName: String? = "",
    @SerializedName("LastName") val lastName: String? = "",
    @SerializedName("HasLocation") val hasLocation: Boolean = false,
    @SerializedName("TemplateId") val templateId: Int = -1,
    @SerializedName("Latitude") val latitude: Double? = null,
    @SerializedName("IsDispatchable") val dispatchable: Boolean = false,
    @SerializedName("AssetTypeId") val typeId: Int = -1,
    @SerializedName("AssetEmails") internal val emails: Array<EmailDescriptor>? = emptyArray<EmailDescriptor>(),
    @SerializedName("Entrance") val entrance: String? = "",
    @SerializedName("AssetGroupName") val groupName: String? = "",
    @SerializedName("Longtitude") val longitude: Double? = null,
    @SerializedName("VodUrl") val vodUrl: String? = "",
    @SerializedName("AssetPhones") internal val phones: Array<PhoneDescriptor>? = emptyArray<PhoneDescriptor>(),
    @SerializedName("LiveUrl") val liveUrl: String? = "",
    @SerializedName("S3Url") val s3Url: String? = "",
    @SerializedName("AssetActions") val assetLogActions: Array<AssetActions.AssetAction> = emptyArray(),
    @SerializedName("AssetAlias") val assetAlias: String? = "",
    @SerializedName("PictureUrl") val pictureUrl: String? = "",
    @SerializedName("Street") val street: String? = "",
    @SerializedName("AssetCategory") val assetCategoryOrd: Int = AssetCategory.None.intVal,
    @SerializedName("Comment") val comment: String? = "",
    @SerializedName("AssetType") val assetType: AssetType?,
    @SerializedName("Distance") var distance: Double = -1.0,
    @SerializedName("Status") val status: Int = 0,
    @SerializedName("AssetDynamicDetails") internal val dynamicDetails: Array<DynamicDetails>? = emptyArray<DynamicDetails>(),
    @SerializedName("AssetEntities") val assetEntities: Array<AssetEntity>? = emptyArray<AssetEntity>(),
    @SerializedName("LastActiveTime") val lastActiveTimeIso: String? = null, //ISO Date time
    @SerializedName("AssetLocationEntityId") val assetLocationEntityId: Long = 0L

) : AssetLookupItem() {


    // Parses the ISO string with toEpochMillis and returns -1 when the string is null or the parse
    // yields null, so callers compare against -1 instead of handling null.
    fun getLastActiveTimeMillis(): Long = lastActiveTimeIso?.toEpochMillis() ?: -1L

    // Carries the numeric category code that assetCategoryOrd stores as a plain int, so an item
    // with no category holds None's value of 0.
    enum class AssetCategory(val intVal: Int) {
        None(0),
        Contacts(1),
        Objects(2),
        GeoTags(3);

        companion object
    }

    // A nested type record for the asset; it is Serializable so the enclosing Serializable item
    // can carry it, and as a data class two records with the same fields compare equal. IconUrl,
    // IsDefault and Searchable are the only fields with defaults.
    data class AssetType(
        @SerializedName("IconUrl") val iconUrl: String? = "",
        @SerializedName("OrganizationId") val organizationId: Long,
        @SerializedName("AssetTypeID") val assetTypeID: Int,
        @SerializedName("AssetTypeName") val assetTypeName: String?,
        @SerializedName("AssetCategory") val assetCategory: Int,
        @SerializedName("TemplateId") val templateId: Int,
        @SerializedName("TemplateName") val templateName: String?,
        @SerializedName("AssetsCount") val assetsCount: Int,
        @SerializedName("IsDefault") val isDefault: Boolean = false,
        @SerializedName("Searchable") val searchable: Boolean = true
    ) : Serializable

    // Prints only the id inherited from the base class, so an item with assetId 42 renders as "42"
    // whatever its name.
    override fun toString(): String = assetId.toString()
}
