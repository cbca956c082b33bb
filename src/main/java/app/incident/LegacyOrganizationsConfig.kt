/*
 * Maps a JSON record with PascalCase keys onto three properties through Gson's SerializedName,
 * with content equality and hashing over all three.
 */
package app.incident

import com.google.gson.annotations.SerializedName

class LegacyOrganizationsConfig(
    @SerializedName("OrganizationId")
    val organizationId: Int,
    @SerializedName("ConfigurationId")
    val configurationId: Int,
    @SerializedName("ConfigurationValue")
    val configurationValue: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LegacyOrganizationsConfig) return false

        if (organizationId != other.organizationId) return false
        if (configurationId != other.configurationId) return false
        if (configurationValue != other.configurationValue) return false

        return true
    }

    /**
     * Example: organizationId 1 and configurationId 2 give 31*1+2 = 33, then 31*33 = 1023 plus the
     * hash of configurationValue.
     */
    override fun hashCode(): Int {
        var result = organizationId
        result = 31 * result + configurationId
        result = 31 * result + configurationValue.hashCode()
        return result
    }

    /**
     * The labels are shortened here and do not match the property names.
     */
    override fun toString(): String = "LegacyOrganizationsConfig(orgId=$organizationId, configId=$configurationId, configValue=$configurationValue)"
}
