/*
 * Builds the JSON body that creates an asset: an outer wrapper with an update policy around an
 * AssetRequest. The AssetRequest carries an external id, organization, category, first and last
 * names, comment, and picture and S3 URLs. Gson writes the private fields by reflection under
 * their serialized names, including the fixed values set in the class bodies. Equality and hashing
 * cover only caller-supplied values, so two requests built from the same arguments compare equal
 * whatever the constant fields hold.
 */
package app.asset.api

import com.google.gson.annotations.SerializedName

class CreateAssetRequest(asset: AssetRequest) {
    /**
     * Every request sends 0 here, because the class offers no way to set another value.
     */
    @SerializedName("UpdatePolicy")
    private var updatePolicy = 0

    @SerializedName("Asset")
    private val asset = asset

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreateAssetRequest) return false

        if (asset != other.asset) return false

        return true
    }

    override fun hashCode(): Int {
        return asset.hashCode()
    }

    override fun toString(): String {
        return "CreateAssetRequest(asset=$asset)"
    }


    /**
     * All constructor values are private and serialized exactly as given. AssetRequest exposes no
     * getters, so from Kotlin it can only be written out, not read.
     */
    class AssetRequest(
        @SerializedName("ExternalID") private val externalId: String,
        @SerializedName("OrganizationId") private val orgId: Long,
        @SerializedName("AssetCategory") private val assetCategory: Int,
        @SerializedName("FirstName") private val firstName: String,
        @SerializedName("LastName") private val lastName: String,
        @SerializedName("PictureUrl") private val pictureUrl: String,
        @SerializedName("Comment") private val comment: String,
        @SerializedName("S3Url") private val s3url: String
    ) {
        /**
         * These defaults and the AssetTypeId constant are sent with every asset, and they are left
         * out of equals, hashCode and toString.
         */
        @SerializedName("IsDisabled")
        private var isDisabled = false

        @SerializedName("AssetLocationCalcMethodType")
        private var assetLocationCalcMethodType = 0

        @SerializedName("Status")
        private var status = 0

        @SerializedName("AssetTypeId")
        private val assetTypeId = 8

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AssetRequest) return false

            if (externalId != other.externalId) return false
            if (orgId != other.orgId) return false
            if (assetCategory != other.assetCategory) return false
            if (firstName != other.firstName) return false
            if (lastName != other.lastName) return false
            if (pictureUrl != other.pictureUrl) return false
            if (comment != other.comment) return false
            if (s3url != other.s3url) return false

            return true
        }

        override fun hashCode(): Int {
            var result = externalId.hashCode()
            result = 31 * result + orgId.hashCode()
            result = 31 * result + assetCategory.hashCode()
            result = 31 * result + firstName.hashCode()
            result = 31 * result + lastName.hashCode()
            result = 31 * result + pictureUrl.hashCode()
            result = 31 * result + comment.hashCode()
            result = 31 * result + s3url.hashCode()
            return result
        }

        override fun toString(): String {
            return "AssetRequest(externalId=$externalId, orgId=$orgId, assetCategory=$assetCategory, firstName=$firstName, lastName=$lastName, pictureUrl=$pictureUrl, comment=$comment, s3url=$s3url)"
        }


    }
}
