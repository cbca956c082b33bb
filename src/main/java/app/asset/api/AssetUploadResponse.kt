/*
 * Holds the Gson-parsed reply to an upload: the stored file's URL and its content type, with value
 * equality over both.
 */
package app.asset.api

import com.google.gson.annotations.SerializedName

/**
 * contentType is private, so outside code reads only url, but the content type still takes part in
 * equals and hashCode.
 */
class AssetUploadResponse(
    @SerializedName("URL") val url: String,
    @SerializedName("ContentType") private val contentType: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetUploadResponse) return false

        if (url != other.url) return false
        if (contentType != other.contentType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + contentType.hashCode()
        return result
    }

    override fun toString(): String {
        return "AssetUploadResponse(url=$url, contentType=$contentType)"
    }
}
