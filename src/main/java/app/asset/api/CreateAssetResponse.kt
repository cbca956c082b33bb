/*
 * Holds the numeric id of a newly created asset, parsed by Gson from the AssetId key, with
 * equality and hashing based on that id alone.
 */
package app.asset.api

import com.google.gson.annotations.SerializedName

class CreateAssetResponse(
    @SerializedName("AssetId") val assetId: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreateAssetResponse) return false

        if (assetId != other.assetId) return false

        return true
    }

    override fun hashCode(): Int {
        return assetId.hashCode()
    }

    override fun toString(): String {
        return "CreateAssetResponse(assetId=$assetId)"
    }
}
