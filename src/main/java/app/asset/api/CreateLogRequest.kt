/*
 * Builds the JSON body that records a log action against an asset. It carries a position, the age
 * of that position in seconds, free text, the operator's mobile user id and comments. The class
 * adds a fixed generic action type itself. Equality and hashing cover only the constructor values.
 */
package app.asset.api

import com.google.gson.annotations.SerializedName

class CreateLogRequest(
    @SerializedName("AssetId") private val assetId: Long,
    @SerializedName("Latitude") private val latitude: Double,
    @SerializedName("Longtitude") private val longtitude: Double,
    @SerializedName("AgeInSeconds") private val locationAgeInSeconds: Long,
    @SerializedName("ActionFreeText") private val actionFreeText: String,
    @SerializedName("OperatorMobileUserId") private val operatorMobileUserId: Long,
    @SerializedName("Comments") private val comments: String
) {
    /**
     * Sent on every log request and left out of equals, hashCode and toString, because its value
     * never varies.
     */
    @SerializedName("ActionTypeGenericId")
    private val actionTypeGenericId = 8

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreateLogRequest) return false

        if (assetId != other.assetId) return false
        // Coordinates are compared with compareTo so that NaN matches NaN and 0.0 differs from
        // -0.0, the same rules Double.hashCode follows below.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longtitude.compareTo(other.longtitude) != 0) return false
        if (locationAgeInSeconds != other.locationAgeInSeconds) return false
        if (actionFreeText != other.actionFreeText) return false
        if (operatorMobileUserId != other.operatorMobileUserId) return false
        if (comments != other.comments) return false

        return true
    }

    override fun hashCode(): Int {
        var result = assetId.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longtitude.hashCode()
        result = 31 * result + locationAgeInSeconds.hashCode()
        result = 31 * result + actionFreeText.hashCode()
        result = 31 * result + operatorMobileUserId.hashCode()
        result = 31 * result + comments.hashCode()
        return result
    }

    override fun toString(): String {
        return "CreateLogRequest(assetId=$assetId, latitude=$latitude, longtitude=$longtitude, locationAgeInSeconds=$locationAgeInSeconds, actionFreeText=$actionFreeText, operatorMobileUserId=$operatorMobileUserId, comments=$comments)"
    }
}
