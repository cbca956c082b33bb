/*
 * Carries a request body that Gson maps to UserId, PolicyId, UserPolicyTriggerType and the
 * optional CreationAgeInSec, Lat and Lng. The three optional fields are mutable, so a caller can
 * build the request first and set age and position later.
 */
package trigger

import com.google.gson.annotations.SerializedName

internal class ActivateTriggersRequest(
    @SerializedName("UserId")
    private val userId: Long,

    @SerializedName("PolicyId")
    private val policyId: String,

    @SerializedName("UserPolicyTriggerType")
    private val userPolicyTriggerType: Int = 1,

    @SerializedName("CreationAgeInSec")
    var creationAgeInSec: Long? = null,

    @SerializedName("Lat")
    var lat: Double? = null,

    @SerializedName("Lng")
    var lng: Double? = null,
) {
    /**
     * Includes the mutable fields, so changing creationAgeInSec, lat or lng changes both equality
     * and hash. Don't change them while the object is held in a hash-based collection.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActivateTriggersRequest) return false
        if (userId != other.userId) return false
        if (policyId != other.policyId) return false
        if (userPolicyTriggerType != other.userPolicyTriggerType) return false
        if (creationAgeInSec != other.creationAgeInSec) return false
        if (lat != other.lat) return false
        if (lng != other.lng) return false
        return true
    }

    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + policyId.hashCode()
        // An Int's hash is its own value, so adding it directly gives the same result as calling
        // hashCode.
        result = 31 * result + userPolicyTriggerType
        result = 31 * result + (creationAgeInSec?.hashCode() ?: 0)
        result = 31 * result + (lat?.hashCode() ?: 0)
        result = 31 * result + (lng?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ActivateTriggersRequest(userId=$userId, policyId=$policyId, userPolicyTriggerType=$userPolicyTriggerType, creationAgeInSec=$creationAgeInSec, lat=$lat, lng=$lng)"
    }
}
