/*
 * Describes one e-mail entry for an asset, which Gson maps to JSON keys such as AssetId, EMail and
 * EmailNotification. Every constructor parameter has a default, so a caller can pass only email
 * and leave the rest at their defaults. Only email can be read outside the class.
 */
package asset

import com.google.gson.annotations.SerializedName

internal class EmailDescriptor(
    @SerializedName("AssetId")
    private val assetId: Int = 723,

    @SerializedName("AssetExternalId")
    private val assetExternalId: String? = null,

    @SerializedName("IsPrimary")
    private val isPrimary: Boolean = true,

    @SerializedName("EMail")
    val email: String = "",

    @SerializedName("EmailId")
    private val emailId: Int = 0,

    @SerializedName("EmailNotification")
    private val emailNotification: Boolean = true
) {
    /**
     * Equal only when all six fields match. This includes the nullable assetExternalId, where two
     * nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EmailDescriptor) return false
        if (assetId != other.assetId) return false
        if (assetExternalId != other.assetExternalId) return false
        if (isPrimary != other.isPrimary) return false
        if (email != other.email) return false
        if (emailId != other.emailId) return false
        if (emailNotification != other.emailNotification) return false
        return true
    }

    /**
     * Uses the same six fields as equals, and a null assetExternalId adds 0, so equal descriptors
     * give equal hashes.
     */
    override fun hashCode(): Int {
        var result = assetId.hashCode()
        result = 31 * result + (assetExternalId?.hashCode() ?: 0)
        result = 31 * result + isPrimary.hashCode()
        result = 31 * result + email.hashCode()
        result = 31 * result + emailId.hashCode()
        result = 31 * result + emailNotification.hashCode()
        return result
    }

    override fun toString(): String {
        return "EmailDescriptor(assetId=$assetId, assetExternalId=$assetExternalId, " +
                "isPrimary=$isPrimary, email=$email, emailId=$emailId, " +
                "emailNotification=$emailNotification)"
    }


}
