/*
 * Builds the JSON body for uploading a base64-encoded image, pairing the caller's image string
 * with a fixed "jpeg" extension and a fixed storage setting value.
 */
package app.asset.api

import com.google.gson.annotations.SerializedName

class AssetImageUploadRequest(imageInBase64: String) {
    @SerializedName("Base64String")
    private val base64String = imageInBase64

    @SerializedName("FileExtension")
    private val fileExtension = "jpeg"

    @SerializedName("StorageSettingsType")
    private val storageSettingsType = 10

    /**
     * Equality and hashing use only the image string, since the other two fields hold the same
     * constant in every instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetImageUploadRequest) return false

        if (base64String != other.base64String) return false

        return true
    }

    override fun hashCode(): Int {
        return base64String.hashCode()
    }

    override fun toString(): String {
        return "AssetImageUploadRequest(imageInBase64=$base64String)"
    }


}
