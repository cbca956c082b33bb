/*
 * Fills a mutable mission model from one mission JSON object. Most fields come from
 * IncidentDetailsSection/IncidentDetailsData, including location coordinates, calling person and
 * SLA. Active users and the last comment come from their own sections. parse returns this so it
 * can be chained, and the lookups (findUser, isUnavailableStatus, isValidCoordinates) are meant
 * for after parsing.
 */
package app.mission

import app.date.toEpochMillis
import app.json2.JsonParser2
import app.json2.mapObjects
import org.json.JSONObject
import kotlin.math.abs

class MissionDetails {

    private var statusId = 0

    var incidentKindName: String? = null
        private set

    private var iconUrl: String? = null

    private var missionTime: String? = null

    var locationDisplayName: String? = null
        private set

    private var missionCreator: Long = 0

    /**
     * This is true only once parse has found a non-empty IncidentKindName and a positive StatusId,
     * so the -1 default for a missing StatusId makes it false.
     */
    fun isValid() = !incidentKindName.isNullOrEmpty() && statusId > 0


    private var description: String? = null

    /** Latest comment  */
    var lastComment: String? = null
        private set

    var pttChannelId: String? = null
        private set

    var allDone: Boolean = false
        private set

    /**
     * Every value is -1 when the SLA object is null. Otherwise the configured values default to -1
     * when absent, and the two time strings are converted with toEpochMillis. Only completionTime
     * is readable from outside.
     */
    class Sla(json: JSONObject?) {
        private val configuredArrivalTime = json?.optLong("ConfiguredArrivalTime", -1L) ?: -1L
        private val configuredCompletionTime =
            json?.optLong("ConfiguredCompletionTime", -1L) ?: -1L
        private val arrivalTime = json?.optString("ArrivalTime")?.toEpochMillis() ?: -1L
        val completionTime = json?.optString("CompletionTime")?.toEpochMillis() ?: -1L
    }

    var sla: Sla? = null
        private set

    private var users = listOf<UserInMission>()

    fun parse(singleMissionJson: JSONObject): MissionDetails {
        val parser = JsonParser2(singleMissionJson)

        // The data section sits two levels deep, and the status, kind, location, priority, calling
        // person and SLA all read from this one parser.
        val dataParser =
            parser.getObjectParser("IncidentDetailsSection").getObjectParser("IncidentDetailsData")
        statusId = dataParser.getInt("StatusId", -1)
        allDone = dataParser.getBoolean("IsAllDone", false)
        activateSosWhenSlaDone = dataParser.getBoolean("ActivateSOSWhenSLADone", false)
        incidentKindName = dataParser.getStringOrDefault("IncidentKindName", "")
        iconUrl = dataParser.getStringOrDefault("IncidentKindIconUrl", "")
        // A missing MissionTime gets a fixed placeholder string rather than null.
        missionTime = dataParser.getStringOrDefault("MissionTime", "0000-00-00T00:00Z")
        locationDisplayName = dataParser.getStringOrDefault("LocationDisplayName", "")
        missionCreator = dataParser.getLong("MissionCreator", -1)
        priorityLevel = dataParser.getInt("PriorityLevel", -1)
        description = dataParser.getStringOrDefault("Description", "")

        pttChannelId = dataParser.getRawString("PttChannelId")
        val coordinatesParser = dataParser.getObjectParser("Location").getObjectParser("Coordinates")

        // The Double.MAX_VALUE default makes isValidCoordinates false when either coordinate is
        // absent.
        longitude = coordinatesParser.getDouble("Longitude", Double.MAX_VALUE)

        latitude = coordinatesParser.getDouble("Latitude", Double.MAX_VALUE)

        // Each object in UsersActiveInIncident becomes a UserInMission, and the result replaces
        // any list from an earlier parse.
        users = parser.getJsonArray("UsersActiveInIncident").mapObjects { json ->
            parseUser(json)
        }

        lastComment =
            parser.getObjectParser("IncidentCommentSection").getObjectParser("LastIncidentCommentItem")
                .getStringOrDefault("Comment", "")

        // The calling person's fields are read from the same IncidentDetailsData object as
        // statusId.
        currentDetails = CallingPerson(dataParser)
        sla = Sla(dataParser.getJsonObject("IncidentSLA"))
        return this
    }

    var currentDetails: CallingPerson? = null
        private set

    private fun parseUser(input: JSONObject) : UserInMission{
        return UserInMission().parse(input)
    }

    /**
     * The name, phone and search field are read with getString in init, and the title defaults to
     * 0 when absent.
     */
    class CallingPerson(json: JsonParser2) {
        val name: String

        private val title: Int = json.getInt("CallingPersonTitle", 0)

        val phone: String

        private val callerPhoneSearchField: String

        init {
            name = json.getString("CallingPersonName")
            phone = json.getString("CallingPersonPhone")
            callerPhoneSearchField = json.getString("CallerPhoneNumberSearchField")
        }
    }

    var priorityLevel: Int = 0
        private set

    /**
     * Any status id of 100 or higher counts as finished, and the -1 default for a missing StatusId
     * counts as not finished.
     */
    fun isFinished() = statusId >= 100

    var activateSosWhenSlaDone = false
        private set

    /**
     * The status is looked up in the fixed set in the companion object: for example, 301 gives
     * true, and a missing user status (-1) gives false.
     */
    fun isUnavailableStatus(userStatus: Int): Boolean {
        return unavailableStatusIds.contains(userStatus)
    }

    class UserInMission {
        var userId: Long = 0
            private set
        private var userName: String? = null
        private var userIconUrl: String? = null
        var userStatus: Int = 0
            private set
        private var statusIcon: String? = null
        var statusShortDesc: String? = null
            private set
        private var activeInMission: Boolean = false

        fun parse(json: JSONObject) : UserInMission {
            val parser = JsonParser2(json)
            userId = parser.getLong("UserId", 0)
            userName = parser.getStringOrDefault("UserName", "")
            userIconUrl = parser.getStringOrDefault("UserIconUrl", "")
            // This defaults to -1 when absent, and isUnavailableStatus does not count -1 as
            // unavailable.
            userStatus = parser.getInt("userStatus", -1)
            statusIcon = parser.getStringOrDefault("StatusIcon", "")
            statusShortDesc = parser.getStringOrDefault("UserStatusShortDesc", "")
            activeInMission = parser.getBoolean("IsActiveInMission", false)
            return this

        }
    }

    /**
     * Returns the first user with a matching id, or null if none matches or parse has not yet
     * filled the list.
     */
    fun findUser(userId: Long): UserInMission? {
        return users.firstOrNull { it.userId == userId }
    }

    /**
     * The users taking part in the mission, as parsed.
     */
    fun responders(): List<UserInMission> = users

    var longitude: Double = Double.MAX_VALUE
        private set

    var latitude: Double = Double.MAX_VALUE
        private set

    companion object {
        fun isValidCoordinates(missionDetails: MissionDetails?): Boolean {
            // A null argument gives false, and both absolute values must be at most 360: latitude
            // 32.1 with longitude 34.8 passes, but the Double.MAX_VALUE default fails.
            return missionDetails != null && abs(missionDetails.latitude) <= 360 && abs(
                missionDetails.longitude
            ) <= 360
        }

        private val unavailableStatusIds: Set<Int> = setOf(300, 301, 252, 253, 310, 250, 251)
    }
}
