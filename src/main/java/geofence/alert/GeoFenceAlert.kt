/*
 * Models a geofence alert that Gson serializes under the keys given by @SerializedName, such as
 * OrganizationID and AlertType. Each subclass only fixes AlertType to 11 or 12 and passes its
 * other arguments through. The Factory fills the organization and user ids from
 * ConfigurationStore.instance, so that store must be populated before either create call.
 */
package geofence.alert

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

/**
 * The subclasses always pass their own primaryAddress, so the default of false is never used
 * through them.
 */
sealed class GeoFenceAlert(
    @SerializedName(value = "OrganizationID") private val organizationId: Long,
    @SerializedName(value = "UserId") private val userId: Long,
    @SerializedName(value = "AlertType") private val alertType: Int,
    @SerializedName(value = "IsPrimaryAddress") private var primaryAddress: Boolean = false,
    @SerializedName(value = "PolygonId") private val polygonId: Int,
) {

    class TypeElevenAlert(
        organizationId: Long,
        userId: Long,
        primaryAddress: Boolean,
        polygonId: Int
    ) :
        GeoFenceAlert(organizationId, userId, 11, primaryAddress, polygonId)

    class TypeTwelveAlert(
        organizationId: Long,
        userId: Long,
        primaryAddress: Boolean,
        polygonId: Int
    ) :
        GeoFenceAlert(organizationId, userId, 12, primaryAddress, polygonId)

    companion object Factory {
        fun createTypeElevenAlert(isPrimaryAddress: Boolean, polygonId: Int): TypeElevenAlert {
            ConfigurationStore.instance.run {
                return TypeElevenAlert(orgId, userDetails.userId, isPrimaryAddress, polygonId)
            }
        }

        fun createTypeTwelveAlert(isPrimaryAddress: Boolean, polygonId: Int): TypeTwelveAlert {
            ConfigurationStore.instance.run {
                return TypeTwelveAlert(orgId, userDetails.userId, isPrimaryAddress, polygonId)
            }
        }
    }
}
