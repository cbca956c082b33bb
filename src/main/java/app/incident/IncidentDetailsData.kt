/*
 * Carries an incident's location and descriptive details as a JSON-mapped value, with each
 * property bound to a fixed key. A shared placeholder is exposed through empty, and two setters
 * change the offline flag and the creation timestamp after construction.
 */
package app.incident

import com.google.gson.annotations.SerializedName

/**
 * Keys match exactly as written: longitude uses "Longtitude", name uses "Family" and family uses
 * "FamilyOLD". Five properties have no defaults, so there is no no-argument constructor. Gson
 * therefore builds instances without running Kotlin defaults, and missing keys deserialize as null
 * or zero.
 */
data class IncidentDetailsData
    (
    @SerializedName("Longtitude") val longitude: Double,
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("POIId") val poiId: Long?,
    @SerializedName("MissionCreatorRole") val missionCreatorRole: Int,
    @SerializedName("MissionKindId") val missionKindId: Long?,
    @SerializedName("OpenedByClient") val openedByClient: Int = 3,

    @SerializedName("Family") val name: String? = null,
    @SerializedName("SiteFloor")  val siteFloor: String? = null,
    @SerializedName("Floor")  val floor2becauseTheBackEndIsFuckingTrashAlsoFYINameIsFAMILIY: String? = null,
    @SerializedName("SiteFlank")  val building: String? = null,
    @SerializedName("Entrance")  val entrance: String? = null,
    @SerializedName("Appartment")  val apartment: String? = null,
    @SerializedName("Comment")  val comment: String? = null,
    @SerializedName("SiteFlankOld")  val siteFlank: String? = null,
    @SerializedName("Room")  val room: String? = null,
    @SerializedName("RoadDirection")  val roadDirection: String? = null,
    @SerializedName("IntersectionKM")  val intersectionKM: String? = null,
    @SerializedName("IntersectionBefore") val intersectionBefore: Boolean? = false,
    @SerializedName("IntersectionNumber")  val intersectionNumber: String? = null,
    @SerializedName("RoadName")  val roadName: String? = null,
    @SerializedName("FamilyOLD")  val family: String? = null,
    @SerializedName("IsOffline") private var isOffline: Boolean? = false,
    @SerializedName("CreatedTimestamp") private var createdTimestamp: String? = null,
) {
    // Gson reads fields directly, so this private value still appears in the JSON. It also takes
    // part in equals and hashCode.
    fun setCreatedTimestamp(createdTimestamp: String?) {
        this.createdTimestamp = createdTimestamp
    }
    fun setIsOffline(isOffline: Boolean?) {
        this.isOffline = isOffline
    }
    companion object {
        private val EMPTY: IncidentDetailsData = IncidentDetailsData(
            longitude = 1.0,
            latitude = 1.0,
            poiId = -1,
            missionCreatorRole = -1,
            missionKindId = 3L,
            openedByClient = -1,
            name = "",
            floor2becauseTheBackEndIsFuckingTrashAlsoFYINameIsFAMILIY = "",
            siteFloor = "",
            building = "",
            entrance = "",
            apartment = "",
            comment = "",
            siteFlank = "",
            room = "",
            roadDirection = "",
            intersectionKM = "",
            intersectionBefore = false,
            intersectionNumber = "",
        )
        /**
         * Returns the same instance each time, so the setters above change it for every holder.
         */
        val empty get() = EMPTY
    }
}
