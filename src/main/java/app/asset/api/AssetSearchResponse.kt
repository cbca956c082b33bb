/*
 * Models a Gson-parsed search reply: a total count plus a list of assets. Each asset has identity,
 * display and type fields and a nested block of external data holding a score, comments, image
 * URLs, watchlists and free-form dynamic fields. Every class compares and hashes all of its
 * properties, and list members compare element by element in order. Two replies are therefore
 * equal only when their nested structures match in the same order.
 */
package app.asset.api

import com.google.gson.annotations.SerializedName

class AssetSearchResponse(
    @SerializedName("Total") val total: Int,
    @SerializedName("Assets") val assets: List<Asset>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetSearchResponse) return false

        if (total != other.total) return false
        if (assets != other.assets) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from total itself, which equals an Int's hash. For total = 2 and an assets hash
        // of h, the result is 62 + h.
        var result = total
        result = 31 * result + assets.hashCode()
        return result
    }

    override fun toString(): String {
        return "AssetSearchResponse(total=$total, assets=$assets)"
    }

    /**
     * assetId is the only nullable property here. The rest are declared non-null, but Gson does
     * not check that while parsing.
     */
    class Asset(
        @SerializedName("AssetId") val assetId: Long?,
        @SerializedName("AssetExternalId") val assetExternalId: String,
        @SerializedName("DisplayName") val displayName: String,
        @SerializedName("PictureUrl") val pictureUrl: String,
        @SerializedName("AssetTypeId") val assetTypeId: Int,
        @SerializedName("AssetCategory") val assetCategory: Int,
        @SerializedName("ExternalData") val externalData: ExternalData
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Asset) return false

            if (assetId != other.assetId) return false
            if (assetExternalId != other.assetExternalId) return false
            if (displayName != other.displayName) return false
            if (pictureUrl != other.pictureUrl) return false
            if (assetTypeId != other.assetTypeId) return false
            if (assetCategory != other.assetCategory) return false
            if (externalData != other.externalData) return false

            return true
        }

        override fun hashCode(): Int {
            // A null assetId contributes 0, and the Int fields assetTypeId and assetCategory are
            // added directly as their own hashes.
            var result = assetId?.hashCode() ?: 0
            result = 31 * result + assetExternalId.hashCode()
            result = 31 * result + displayName.hashCode()
            result = 31 * result + pictureUrl.hashCode()
            result = 31 * result + assetTypeId
            result = 31 * result + assetCategory
            result = 31 * result + externalData.hashCode()
            return result
        }

        override fun toString(): String {
            return "Asset(assetId=$assetId, assetExternalId=$assetExternalId, displayName=$displayName, pictureUrl=$pictureUrl, assetTypeId=$assetTypeId, assetCategory=$assetCategory, externalData=$externalData)"
        }

        /**
         * dynamicFields is a list of string maps, so the reply can carry fields this class does
         * not declare. Map equality ignores key order, while list equality does not.
         */
        class ExternalData(
            @SerializedName("scoreVal") val scoreVal: String,
            @SerializedName("scoreNum") val scoreNumber: Double,
            @SerializedName("comments") val comments: String,
            @SerializedName("images") val imageUrls: List<String>,
            @SerializedName("watchlists") val watchlists: List<String>,
            @SerializedName("dynamicFields") val dynamicFields: List<Map<String, String>>
        ) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ExternalData) return false

                if (scoreVal != other.scoreVal) return false
                // compareTo is used instead of == so that NaN matches NaN and 0.0 differs from
                // -0.0. These are the same rules Double.hashCode follows, so equal objects keep
                // equal hashes.
                if (scoreNumber.compareTo(other.scoreNumber) != 0) return false
                if (comments != other.comments) return false
                if (imageUrls != other.imageUrls) return false
                if (watchlists != other.watchlists) return false
                if (dynamicFields != other.dynamicFields) return false

                return true
            }

            override fun hashCode(): Int {
                var result = scoreVal.hashCode()
                result = 31 * result + scoreNumber.hashCode()
                result = 31 * result + comments.hashCode()
                result = 31 * result + imageUrls.hashCode()
                result = 31 * result + watchlists.hashCode()
                result = 31 * result + dynamicFields.hashCode()
                return result
            }

            override fun toString(): String {
                return "ExternalData(scoreVal=$scoreVal, scoreNumber=$scoreNumber, comments=$comments, imageUrls=$imageUrls, watchlists=$watchlists, dynamicFields=$dynamicFields)"
            }
        }
    }
}
