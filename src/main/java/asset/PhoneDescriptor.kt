/*
 * Describes one phone entry for an asset, which Gson maps to JSON keys such as AssetPhoneId,
 * PhoneAreaCode and SMSNotification. The number is held as two strings, area code and number, and
 * these are the only fields readable outside the class. Every parameter has a default: -1 for the
 * ids, empty strings for the number parts, null for assetExternalId and true for both flags.
 */
package asset

import com.google.gson.annotations.SerializedName

internal class PhoneDescriptor(
    @SerializedName("OrganizationId")
    private val organizationId: Int = -1,

    @SerializedName("AssetId")
    private val assetId: Int = -1,

    @SerializedName("AssetExternalId")
    private val assetExternalId: String? = null,

    @SerializedName("AssetPhoneId")
    private val assetPhoneId: Int = -1,

    @SerializedName("PhoneAreaCode")
    val phoneAreaCode: String = "",

    @SerializedName("PhoneNumber")
    val phoneNumber: String = "",

    @SerializedName("IsPrimary")
    private val isPrimary: Boolean = true,

    @SerializedName("SMSNotification")
    private val smsNotification: Boolean = true
) {
    /**
     * Equal only when all eight fields match. Area code and number are compared separately, so the
     * same digits split differently are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhoneDescriptor) return false
        if (organizationId != other.organizationId) return false
        if (assetId != other.assetId) return false
        if (assetExternalId != other.assetExternalId) return false
        if (assetPhoneId != other.assetPhoneId) return false
        if (phoneAreaCode != other.phoneAreaCode) return false
        if (phoneNumber != other.phoneNumber) return false
        if (isPrimary != other.isPrimary) return false
        if (smsNotification != other.smsNotification) return false
        return true
    }

    /**
     * Hashes the same eight fields as equals in the same order, using 0 for a null
     * assetExternalId.
     */
    override fun hashCode(): Int {
        var result = organizationId.hashCode()
        result = 31 * result + assetId.hashCode()
        result = 31 * result + (assetExternalId?.hashCode() ?: 0)
        result = 31 * result + assetPhoneId.hashCode()
        result = 31 * result + phoneAreaCode.hashCode()
        result = 31 * result + phoneNumber.hashCode()
        result = 31 * result + isPrimary.hashCode()
        result = 31 * result + smsNotification.hashCode()
        return result
    }

    override fun toString(): String {
        return "PhoneDescriptor(organizationId=$organizationId, assetId=$assetId, " +
                "assetExternalId=$assetExternalId, assetPhoneId=$assetPhoneId, " +
                "phoneAreaCode=$phoneAreaCode, phoneNumber=$phoneNumber, " +
                "isPrimary=$isPrimary, smsNotification=$smsNotification)"
    }


}
