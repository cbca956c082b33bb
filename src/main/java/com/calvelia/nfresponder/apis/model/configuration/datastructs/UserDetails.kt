/*
 * Converts a user's profile between the server's JSON shape and a mutable Kotlin object, together
 * with the nested records it carries: missions, titles, departments, equipment, addresses and
 * license types. fromJson reads each key through a JsonParser2 and hands list keys to the nested
 * classes, each of which parses its own element. toJson rebuilds an object from the same keys and
 * the same nesting, so a value read from one key is written back under that exact spelling. Title,
 * Department and Equipment share their fields through ProfileItem, so one helper can serialize all
 * three. The companion's -1 marks values that were never supplied.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import app.json2.JsonArrayParser
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Mutable user profile filled in place by fromJson and read back through toJson; isValid is true
 * only after both user and organization ids are positive.
 */
class UserDetails {
    /**
     * Returns this, so it can be chained after construction. On a null object nothing is assigned
     * and every field keeps its current value, so a fresh instance stays invalid, with userId and
     * orgId at 0.
     */
    fun fromJson(jsonObject: JSONObject?): UserDetails {
        // Inside run the receiver is the parser, so the bare getX calls read from it while the
        // assignments set this UserDetails' fields. The parseX(this) calls below therefore receive
        // the parser, not the user object.
        jsonObject?.let { JsonParser2(it) }?.run {
            mobilityId = getLong("MobilityId", DUMMY_CONFIGURATION_INT.toLong())
            mobility = getLong("Mobility", DUMMY_CONFIGURATION_INT.toLong())
            firstName = getStringOrDefault("FirstName", "")
            lastName = getStringOrDefault("LastName", "")
            userName = getStringOrDefault("UserName", "")
            pictureUrl = getStringOrDefault("PictureUrl", "")
            userId = getLong("UserId", DUMMY_CONFIGURATION_INT.toLong())
            orgId = getLong("OrganizationId", DUMMY_CONFIGURATION_INT.toLong())
            organizationName = getStringOrDefault("OrganizationName", "")
            isSuperUser = getBoolean("IsSuperUser", false)
            deviceId = getStringOrDefault("DeviceId", "")
            // These fallbacks, -720.0, differ from the field initializers of 0.0. A parsed object
            // that lacks these keys therefore ends up with -720.0 rather than 0.0.
            locationLatitude = getDouble("LocationLatitude", -720.0)
            // The key spelling must match the one written in toJson, or the longitude is lost on a
            // round trip.
            locationLongitude = getDouble("LocationLongtitude", -720.0)
            // with(telephony) makes phone and the other names resolve to the Telephony fields,
            // while getStringOrDefault still resolves to the parser.
            with(telephony) {
                phone = getStringOrDefault("Phone", "")
                areaCodePda = getStringOrDefault("AreaCodePda", "")
                phonePda = getStringOrDefault("PhonePda", "")
            }
            isUserInSos = getBoolean("IsUserInSOS", false)
            token = getStringOrDefault("SecurityToken", "")
            activeMissions = parseActiveMissions(this)
            titles = parseTitles(this)
            departments = parseDepartments(this)
            equipments = parseEquipments(this)
            permissions = Permissions().fromJson(getJsonArray("Permissions"))
            // The raw integer id is converted to the enum here. toJson writes it back through
            // mobileAppId.appId.
            mobileAppId = MobileAppId.valueOf(getInt("MobileAppId", DUMMY_CONFIGURATION_INT))
            availabilityId = getInt("AvailabilityId", DUMMY_CONFIGURATION_INT)
            // This fallback, "N/A", differs from the field initializer, the empty string, so a
            // parsed object never keeps the empty default when the key is missing.
            profileName = getStringOrDefault("ProfileName", "N/A")
            unitId = getLong("UnitID", -1)
            unitUserId = getLong("UnitUserID", -1)
            unitName = getStringOrDefault("UnitName", "")
            unitTypeIconCodeId = getInt("UnitTypeIconCodeId", 0)
            unitTypeIconUrl = getStringOrDefault("UnitTypeIconUrl", "")
            isUnit = getBoolean("IsUnit", false)
            lastLocationDateTime = getStringOrDefault("LastLocationDateTime", "")
            // The MobileUserSettings object is looked up once for each of the two lists it holds.
            // toJson rebuilds the same nesting with putBuilder.
            mobileUsersAddresses = getObjectParser("MobileUserSettings").getArrayParser("MobileUsersAdresses")
                .parseAll(AddressDesc::class.java)
            mobileUserLicenseTypes = getObjectParser("MobileUserSettings").getArrayParser("LicenseTypes")
                .parseAll(LicenseTypeDesc::class.java)
            pttUserName = getRawString("PTTUserName", "")
            pttPassword = getRawString("PTTPassword", "")
            pttUserId = getRawString("PTTUserId", "")
            pttUserEmail = getRawString("PTTUserEmail", "")
            userPolicyId = getRawString("UserPolicyId", "")
            email = getRawString("Email", "")
            profileId= getInt("ProfileId", DUMMY_CONFIGURATION_INT)
            primaryAddress = getRawString("PrimaryAddress", "")
            primaryLatitude = getDouble("PrimaryLatitude", 0.0)
            primaryLongitude = getDouble("PrimaryLongitude", 0.0)
            // The current value is the fallback, so a missing key keeps what the field already
            // holds: true on a new instance, or whatever an earlier parse set.
            isPttActiveUser = getBoolean("IsPttActiveUser", isPttActiveUser)
        }
        return this
    }

    /**
     * Forces isValid to false, because both ids drop to -1 and isValid needs each to be above 0.
     * The other fields are left untouched.
     */
    fun invalidate() {
        userId = -1
        orgId = -1
    }

    fun isUserInSos(): Boolean {
        return isUserInSos
    }

    /**
     * Both ids must be positive. For example, userId 5 with orgId 0 gives false, and so does any
     * value left after invalidate.
     */
    val isValid: Boolean
        get() = userId > 0 && orgId > 0

    /**
     * Returns this so the call can be chained.
     */
    fun setUserInSos(isUserInSos: Boolean): UserDetails {
        this.isUserInSos = isUserInSos
        return this
    }

    /**
     * A null array and an empty array both produce an empty JSONArray.
     */
    private fun jsonActiveMissions(activeMissions: Array<MissionData>?): JSONArray {
        return JSONArray().apply {
            activeMissions?.map { it.toJson() }?.forEach { put(it) }
        }
    }

    /**
     * Unlike the title, department and equipment parsers, no exception is caught here. A failing
     * element therefore propagates out of UserDetails.fromJson, and the fields after
     * activeMissions keep their old values.
     */
    private fun parseActiveMissions(jsonParser: JsonParser2): Array<MissionData> {
        val jsonArrayParser: JsonArrayParser = jsonParser.getArrayParser("UserDispatchedIncidents")
        val missionData = mutableListOf<MissionData>()

        for (i in 0 until jsonArrayParser.length()) {
            missionData.add(MissionData().fromJson(jsonArrayParser.getJsonObject(i)))
        }

        return missionData.toTypedArray()
    }

    var firstName = ""
    var lastName = ""
    var userName = ""
    var pictureUrl = ""
    var userId: Long = 0
    var organizationName = ""
    var orgId: Long = 0
    /**
     * Has no public accessor. It is only read by toJson, which writes it back out.
     */
    private var isSuperUser = false
    private var deviceId = ""
    var shift = ""
    /**
     * A val, so the same Telephony instance is reused and only its three fields change on each
     * parse.
     */
    private val telephony = Telephony()
    var token = ""
    var mobilityId: Long = -1
    var availabilityId = DUMMY_CONFIGURATION_INT
    var permissions: Permissions = Permissions()
    private var mobileAppId = MobileAppId.None
    var activeMissions: Array<MissionData> = arrayOf()

    var titles = arrayOf<Title>()
    var departments = arrayOf<Department>()
    var equipments = arrayOf<Equipment>()
    private var isUserInSos = false
    var locationLatitude = 0.0
    var locationLongitude = 0.0
    var profileName = ""
    var mobility: Long = -1

    var unitId: Long = -1
    var unitName = ""
    var unitTypeIconUrl = ""
    private var pttUserName: String? = null
    var pttPassword: String? = null
    var pttUserId: String? = null
    var pttUserEmail : String? = null
    private var isUnit = false
    var unitTypeIconCodeId = 0
    var mobileUsersAddresses: MutableCollection<AddressDesc> = ArrayList()
    var mobileUserLicenseTypes: MutableCollection<LicenseTypeDesc> = ArrayList()
    var unitUserId: Long = -1
    var lastLocationDateTime = ""
    var userPolicyId : String? = null
    var email : String? = null
    var profileId : Int = -1
    var primaryLongitude : Double = 0.0
    var primaryLatitude : Double = 0.0
    var primaryAddress : String? = null
    var isPttActiveUser : Boolean = true

    // Entries that fail to parse are replaced by empty items
    private fun parseTitles(jsonParser: JsonParser2): Array<Title> {
        val titles = mutableListOf<Title>()
        jsonParser.getArrayParser("TitleList").run {
            for (i in 0 until getArray().length()) {
                val title = try {
                    Title().fromJson(getParser(i)) as Title
                } catch (e: Exception) {
                    null
                }
                titles.add(title ?: Title())
            }
        }

        return titles.toTypedArray()
    }

    /**
     * Same per-element recovery as parseTitles: a failing entry becomes a default Department, so
     * the element count is preserved.
     */
    private fun parseDepartments(jsonParser: JsonParser2): Array<Department> {
        val departments = mutableListOf<Department>()
        jsonParser.getArrayParser("DepartmentsList").run {
            for (i in 0 until getArray().length()) {
                val department = try {
                    Department().fromJson(getParser(i)) as Department
                } catch (e: Exception) {
                    null
                }
                departments.add(department ?: Department())
            }
        }

        return departments.toTypedArray()
    }

    /**
     * Same per-element recovery as parseTitles, applied to the EquipmentList key.
     */
    private fun parseEquipments(jsonParser: JsonParser2): Array<Equipment> {
        val equipments = mutableListOf<Equipment>()
        jsonParser.getArrayParser("EquipmentList").run {
            for (i in 0 until getArray().length()) {
                val equipment = try {
                    Equipment().fromJson(getParser(i)) as Equipment
                } catch (e: Exception) {
                    null
                }
                equipments.add(equipment ?: Equipment())
            }
        }

        return equipments.toTypedArray()
    }

    /**
     * Writes the same keys that fromJson reads, in the same nesting, so the output of this method
     * can be fed back into fromJson. UnitUserID is written next to UserId here, while fromJson
     * reads it later; key order does not affect reading by name.
     */
    fun toJson(): JSONObject {
        return JsonBuilder()
            .putNumber("MobilityId", mobilityId)
            .putNumber("Mobility", mobility)
            .putString("FirstName", firstName)
            .putString("LastName", lastName)
            .putString("UserName", userName)
            .putString("PictureUrl", pictureUrl)
            .putNumber("UserId", userId)
            .putNumber("UnitUserID", unitUserId)
            .putNumber("OrganizationId", orgId)
            .putString("OrganizationName", organizationName)
            .putBoolean("IsSuperUser", isSuperUser)
            .putString("DeviceId", deviceId)
            .putNumber("LocationLatitude", locationLatitude)
            .putNumber("LocationLongtitude", locationLongitude)
            .putString("Phone", telephony.phone)
            .putString("AreaCodePda", telephony.areaCodePda)
            .putString("PhonePda", telephony.phonePda)
            .putBoolean("IsUserInSOS", isUserInSos())
            .putString("SecurityToken", token)
            .putJsonArray("UserDispatchedIncidents", jsonActiveMissions(activeMissions))
            .putJsonArray("TitleList", jsonProfileItems(titles))
            .putJsonArray("DepartmentsList", jsonProfileItems(departments))
            .putJsonArray("EquipmentList", jsonProfileItems(equipments))
            .putJsonArray("Permissions", permissions.toJson())
            .putNumber("MobileAppId", mobileAppId.appId.toLong())
            .putNumber("AvailabilityId", availabilityId.toLong())
            .putString("ProfileName", profileName)
            .putNumber("UnitID", unitId)
            .putString("UnitName", unitName)
            .putNumber("UnitTypeIconCodeId", unitTypeIconCodeId)
            .putString("UnitTypeIconUrl", unitTypeIconUrl)
            .putBoolean("IsUnit", isUnit)
            .putString("LastLocationDateTime", lastLocationDateTime)
            .putBuilder("MobileUserSettings", JsonBuilder()
                .putList("MobileUsersAdresses", mobileUsersAddresses)
                .putList("LicenseTypes", mobileUserLicenseTypes))
            .putString("PTTUserName", pttUserName)
            .putString("PTTPassword", pttPassword)
            .putString("PTTUserId", pttUserId)
            .putString("PTTUserEmail", pttUserEmail)
            .putString("UserPolicyId", userPolicyId)
            .putString("Email", email)
            .putNumber("ProfileId", profileId)
            .putString("PrimaryAddress", primaryAddress)
            .putNumber("PrimaryLatitude", primaryLatitude)
            .putNumber("PrimaryLongitude", primaryLongitude)
            .putBoolean("IsPttActiveUser", isPttActiveUser)
            .json
    }

    /**
     * Declared with out ProfileItem so that Title, Department and Equipment arrays all fit this
     * one helper. A null array gives an empty JSONArray.
     */
    private fun jsonProfileItems(items: Array<out ProfileItem>?): JSONArray {
        return JSONArray().apply {
            items?.map { item -> item.toJson() }?.forEach { put(it) }
        }
    }

    /**
     * One address in the MobileUserSettings list, read and written by key as a JsonSerializable.
     */
    class AddressDesc : JsonSerializable {
        var city = ""
        var entrance = ""
        var apartment = ""
        private var neighborhood = ""
        var zip = ""
        private var addressId = 0
        var floor = 0
        private var organizationId = 0
        private var addressType = 0
        var number = ""
        var longitude = 0.0
        var street = ""
        private var mobileUserId = 0
        var comments = ""
        var latitude = 0.0
        var isPrimary = false
        var addressTitle = ""
        /**
         * The !! on each getRawString result turns a null result into a NullPointerException,
         * which escapes this call and then UserDetails.fromJson. Missing numbers fall back to -1,
         * or -1.0 for the coordinates.
         */
        override fun fromJson(jsonParser: JsonParser2): AddressDesc {
            with(jsonParser) {
                city = getRawString("City", "")!!
                entrance = getRawString("Entrance", "")!!
                apartment = getRawString("Apartment", "")!!
                neighborhood = getRawString("Neighborhood", "")!!
                zip = getRawString("Zip", "")!!
                addressId = getInt("AddressId", DUMMY_CONFIGURATION_INT)
                floor = getInt("Floor", DUMMY_CONFIGURATION_INT)
                organizationId = getInt("OrganizationId", DUMMY_CONFIGURATION_INT)
                addressType = getInt("AddressType", DUMMY_CONFIGURATION_INT)
                number = getRawString("Number", "")!!
                longitude = getDouble("Longitude", DUMMY_CONFIGURATION_INT.toDouble())
                street = getRawString("Street", "")!!
                mobileUserId = getInt("MobileUserId", DUMMY_CONFIGURATION_INT)
                comments = getRawString("Comments", "")!!
                latitude = getDouble("Latitude", DUMMY_CONFIGURATION_INT.toDouble())
                isPrimary = getBoolean("IsPrimary", false)
                addressTitle = getRawString("AddressTitle", "")!!
            }

            return this
        }

        /**
         * The int fields are widened with toLong before being written. The keys match those read
         * in fromJson.
         */
        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putString("City", city)
                .putString("Entrance", entrance)
                .putString("Apartment", apartment)
                .putString("Neighborhood", neighborhood)
                .putString("Zip", zip)
                .putNumber("AddressId", addressId.toLong())
                .putNumber("Floor", floor.toLong())
                .putNumber("OrganizationId", organizationId.toLong())
                .putNumber("AddressType", addressType.toLong())
                .putString("Number", number)
                .putNumber("Longitude", longitude)
                .putString("Street", street)
                .putNumber("MobileUserId", mobileUserId.toLong())
                .putString("Comments", comments)
                .putNumber("Latitude", latitude)
                .putBoolean("IsPrimary", isPrimary)
                .putString("AddressTitle", addressTitle)
                .json
        }
    }

    /**
     * One license type from the LicenseTypes list. Every numeric field starts at -1 until it is
     * parsed.
     */
    class LicenseTypeDesc : JsonSerializable {
        var licenseTypeId = DUMMY_CONFIGURATION_INT
        var licenseTypeName = ""
        var licenseTypeIconPath = ""
        var licenseLevel = DUMMY_CONFIGURATION_INT
        var defaultNumberOfLicences = DUMMY_CONFIGURATION_INT
        var licenseTypeIconURL = ""
        var licenseGroup = DUMMY_CONFIGURATION_INT
        var numberOfReports = DUMMY_CONFIGURATION_INT
        /**
         * Unlike AddressDesc, a null string result falls back to the empty string through ?:
         * instead of throwing.
         */
        override fun fromJson(jsonParser: JsonParser2): LicenseTypeDesc {
            licenseTypeId = jsonParser.getInt("LicenseTypeId", DUMMY_CONFIGURATION_INT)
            licenseTypeName = jsonParser.getRawString("LicenseTypeName", "") ?: ""
            licenseTypeIconPath = jsonParser.getRawString("LicenseTypeIconPath", "") ?: ""
            licenseLevel = jsonParser.getInt("LicenseLevel", DUMMY_CONFIGURATION_INT)
            defaultNumberOfLicences =
                jsonParser.getInt("DefaultNumberOfLicences", DUMMY_CONFIGURATION_INT)
            licenseTypeIconURL = jsonParser.getRawString("LicenseTypeIconURL", "") ?: ""
            licenseGroup = jsonParser.getInt("LicenseGroup", DUMMY_CONFIGURATION_INT)
            numberOfReports = jsonParser.getInt("NumberOfReports", DUMMY_CONFIGURATION_INT)
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putNumber("LicenseTypeId", licenseTypeId)
                .putString("LicenseTypeName", licenseTypeName)
                .putString("LicenseTypeIconPath", licenseTypeIconPath)
                .putNumber("LicenseLevel", licenseLevel)
                .putNumber("DefaultNumberOfLicences", defaultNumberOfLicences)
                .putString("LicenseTypeIconURL", licenseTypeIconURL)
                .putNumber("LicenseGroup", licenseGroup)
                .putNumber("NumberOfReports", numberOfReports)
                .json
        }
    }

    /**
     * A department entry. It adds a nullable pttChannelId to the fields shared through
     * ProfileItem.
     */
    class Department : ProfileItem() {
        var pttChannelId: String? = null
        /**
         * The current id is the fallback, so a missing DepartmentId keeps -1 on a new instance. A
         * missing PttChannelId yields null.
         */
        override fun fromJsonItem(jsonParser: JsonParser2): ProfileItem {
            id = jsonParser.getInt("DepartmentId", id)
            caption = jsonParser.getRawString("DepartmentName", "")
            iconUrl = jsonParser.getRawString("IconUrl", "")
            inactive = jsonParser.getBoolean("IsInActive", false)
            pttChannelId = jsonParser.getRawString("PttChannelId", null)
            return this
        }

        /**
         * Delegates to fromJsonItem and returns this, which is why the cast in parseDepartments
         * succeeds.
         */
        override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
            return fromJsonItem(jsonParser)
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putString("DepartmentName", caption)
                .putString("IconUrl", iconUrl)
                .putBoolean("IsInActive", inactive)
                .putString("PttChannelId", pttChannelId)
                .putNumber("DepartmentId", id)
                .json
        }
    }

    /**
     * An equipment entry. It reads and writes the icon under "IconURL", while Department uses
     * "IconUrl". Each class keeps its own spelling for both reading and writing.
     */
    class Equipment : ProfileItem() {
        /**
         * A missing EquipmentId leaves id at its current value, -1 on a new instance.
         */
        override fun fromJsonItem(jsonParser: JsonParser2): ProfileItem {
            id = jsonParser.getInt("EquipmentId", id)
            caption = jsonParser.getRawString("EquipmentName", "")
            iconUrl = jsonParser.getRawString("IconURL", "")
            inactive = jsonParser.getBoolean("IsInActive", false)
            return this
        }

        override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
            return fromJsonItem(jsonParser)
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putString("EquipmentName", caption)
                .putString("IconURL", iconUrl)
                .putBoolean("IsInActive", inactive)
                .putNumber("EquipmentId", id)
                .json
        }
    }

    /**
     * A title entry keyed by TitleName and TitleId. Like the other ProfileItem types, it starts
     * with id -1.
     */
    class Title : ProfileItem() {
        override fun fromJsonItem(jsonParser: JsonParser2): ProfileItem {
            caption = jsonParser.getRawString("TitleName", "")
            id = jsonParser.getInt("TitleId", id)
            inactive = jsonParser.getBoolean("IsInActive", false)
            iconUrl = jsonParser.getRawString("IconURL", "")
            return this
        }

        override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
            return fromJsonItem(jsonParser)
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putString("TitleName", caption)
                .putNumber("TitleId", id)
                .putString("IconURL", iconUrl)
                .putBoolean("IsInActive", inactive)
                .json
        }
    }

    /**
     * Holds the fields shared by Title, Department and Equipment. Each subclass maps them to its
     * own JSON keys in fromJsonItem and toJson.
     */
    abstract class ProfileItem : JsonSerializable {
        var id = DUMMY_CONFIGURATION_INT
        var inactive = false
        var caption: String? = null
        var iconUrl: String? = null
        abstract fun fromJsonItem(jsonParser: JsonParser2): ProfileItem
        abstract override fun fromJson(jsonParser: JsonParser2): JsonSerializable
        abstract override fun toJson(): JSONObject
    }

    /**
     * One dispatched incident for the user. incidentId and statusIcon can only be set through
     * fromJson or fromIncidentDetails.
     */
    class MissionData {
        var incidentId: Long = 0
            private set
        private var isOneByOneIncident = false
        var isActiveInIncidentStatus = false
        var statusIcon: String? = null
            private set
        var userIncidentLastStatus = 0

        /**
         * A missing IncidentId gives -1 and a missing UserIncidentLastStatus gives -1. A missing
         * StatusIcon gives the empty string.
         */
        fun fromJson(jsonObject: JSONObject): MissionData {
            JsonParser2(jsonObject).run {
                incidentId = getLong("IncidentId", DUMMY_CONFIGURATION_INT.toLong())
                isOneByOneIncident = getBoolean("IsOneByOneIncident", false)
                userIncidentLastStatus =
                    getInt("UserIncidentLastStatus", DUMMY_CONFIGURATION_INT)
                isActiveInIncidentStatus = getBoolean("IsActiveInIncidentStatus", false)
                statusIcon = getRawString("StatusIcon", "")
            }

            return this
        }

        /**
         * If a put throws JSONException, the keys already added stay and the partly filled object
         * is still returned. With org.json, putting a null statusIcon removes the key instead of
         * storing a null value.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                try {
                    put("IncidentId", incidentId)
                    put("IsOneByOneIncident", isOneByOneIncident)
                    put("UserIncidentLastStatus", userIncidentLastStatus)
                    put("IsActiveInIncidentStatus", isActiveInIncidentStatus)
                    put("StatusIcon", statusIcon)
                } catch (e: JSONException) {
                }
            }
        }

        /**
         * Sets only the id and last status. The other fields keep their initial values: both flags
         * false and statusIcon null. Returns this for chaining.
         */
        fun fromIncidentDetails(incidentId: Long, userIncidentLastStatus: Int): MissionData {
            this.incidentId = incidentId
            this.userIncidentLastStatus = userIncidentLastStatus

            return this
        }
    }

    /**
     * Holds the three phone strings that fromJson fills and toJson writes as top-level keys.
     */
    class Telephony {
        var phone = ""
        var areaCodePda = ""
        var phonePda = ""
    }

    companion object {
        /**
         * Sentinel for values that were never supplied. It is the fallback for many numeric keys
         * and the starting value of several fields.
         */
        private const val DUMMY_CONFIGURATION_INT = -1
        /**
         * Checks only against the sentinel: -1 gives false, while 0 and -2 both give true.
         */
        fun indexIsValid(index: Int): Boolean {
            return DUMMY_CONFIGURATION_INT != index
        }
    }
}
