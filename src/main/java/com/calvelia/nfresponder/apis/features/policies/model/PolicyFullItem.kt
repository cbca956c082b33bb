/*
 * Maps a full policy record read through Gson: the root class holds the policy id, its required
 * details and optional sections for location tracking, cross-check actions, sharing, geofences,
 * mobile locations, entry and exit rules, limits, user updates and triggers, each section a nested
 * data class. Every property reads its JSON key through @SerializedName, so a Kotlin property can
 * be renamed freely but changing an annotation string changes which key is read. Validity checks
 * sit on the root, on GeofenceCrossingActions and on the rule classes, where Rule.isValid
 * delegates to RuleAddress.isValid.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Root record: only id and policyDetails are required, and every other section defaults to null,
 * or to 0 for policyType and dynamicStatusId, when built in Kotlin.
 */
data class PolicyFullItem(

    @SerializedName("_id") val id: String,

    @SerializedName("PolicyDetails") val policyDetails: PolicyDetails,

    @SerializedName("LocationTracking") val locationTracking: LocationTracking? = null,

    @SerializedName("CrossCheckingAPIId") val crossCheckingApiId: String? = null,

    @SerializedName("CrossCheckMatchActions") val crossCheckActions: CrossCheckMatchActions? = null,

    @SerializedName("LocationSharing") val locationSharing: LocationSharing? = null,

    @SerializedName("GeofenceSettings") val geofenceSettings: GeofenceSettings? = null,

    @SerializedName("MobileLocations") val mobileLocations: MobileLocations? = null,

    @SerializedName("Rules") val rules: Rules? = null,

    @SerializedName("Limitations") val limitations: Limitations? = null,

    @SerializedName("PolicyType") val policyType: Int? = 0,

    @SerializedName("DynamicStatusId") val dynamicStatusId: Int? = 0,

    @SerializedName("UserUpdates") val userUpdates: List<UserUpdateRecord>? = null,

    @SerializedName("UserPolicyTriggers") val userPolicyTriggers: List<UserPolicyTriggers>? = null,

    //////////////// Response Update
    @SerializedName("UserUpdatesToReport") val userUpdatesToReport: List<Int>? = null,
    @SerializedName("UserUpdatesTypesToReport") val userUpdatesTypesToReport: List<UserUpdateRecord>? = null,

    ) {
    /**
     * True when id has at least one non-whitespace character, so an id of "  " gives false.
     */
    val isValid: Boolean
        get() = !(id.isBlank())


    /**
     * MaxUsersNumbers is required while MaxUsersPercent may be null.
     */
    data class Limitations(
        @SerializedName("MaxUsersNumbers") val MaxUsersNumbers: Int,
        @SerializedName("MaxUsersPercent") val MaxUsersPercent: Int?
    )

    data class AccessControlData(
        @SerializedName("_id") val id: String,
        @SerializedName("OrganizationId") val orgId: Int,
        @SerializedName("Name") val name: String,
    )

    /**
     * Every argument is nullable with a null default, so PolicyDetails() builds an empty instance;
     * it carries a single accessControl, a list accessControls and a separate accessControlId
     * string side by side.
     */
    data class PolicyDetails
    constructor(
        @SerializedName("Name") val name: String? = null,
        @SerializedName("ColorCode") val colorCode: String? = null,
        @SerializedName("ColorName") val colorName: String? = null,
        @SerializedName("Restrictions") val restrictions: String? = null,
        @SerializedName("Privileges") val privileges: String? = null,
        @SerializedName("AccessControl") val accessControl: AccessControlData? = null,
        @SerializedName("AccessControls") val accessControls: List<AccessControlData>? = null,
        @SerializedName("AccessControlID") val accessControlId: String? = null,
    )

    /**
     * disabled defaults to false, and each platform block may be absent independently.
     */
    data class LocationTracking
    constructor(
        @SerializedName("Disabled") val disabled: Boolean = false,
        @SerializedName("Android") val androidSpecific: AndroidSpecific? = null,
        @SerializedName("BT") val bt: BTSpecific? = null,
    ) {

        // Minutes and seconds intervals arrive as separate values and nothing here combines them.
        data class AndroidSpecific(
            @SerializedName("IntervalInMinutes") val intervalMinutes: Double,
            @SerializedName("IntervalInSeconds") val intervalSeconds: Double,
            @SerializedName("AccuracyLevel") val accuracy: Int,
            @SerializedName("RetentionDays") val retentionDays: Int
        )

        // The JSON key "RetentionDays" is read into detentionDays.
        data class BTSpecific(
            @SerializedName("DistanceInMeters") val distanceMeters: Float,
            @SerializedName("DurationInMinutes") val durationMinutes: Int,
            @SerializedName("RetentionDays") val detentionDays: Int
        )
    }

    /**
     * No argument has a default, so every field must be given when built in Kotlin.
     */
    data class CrossCheckMatchActions
    constructor(
        @SerializedName("PromptUser") val promptUser: Boolean,
        @SerializedName("EmailOrSMSUser") val emailOrSendUser: Boolean,
        @SerializedName("AlertTypeID") val alertTypeId: String?,
        @SerializedName("SwitchPolicyID") val switchToPolicyId: String?,
        @SerializedName("SendAlert") val sendAlert: Boolean

    )


    /**
     * promptUser is a nullable Boolean, unlike shareWithServer.
     */
    data class LocationSharing
    constructor(
        @SerializedName("ShareWithServer") val shareWithServer: Boolean,
        @SerializedName("SharingAPIId") val sharingApiId: String?,
        @SerializedName("PromptUser") val promptUser: Boolean?
    )

    /**
     * orgPolygonId holds a list of ints, and each Address carries its own radius next to
     * userAddressRadius.
     */
    data class GeofenceSettings(
        @SerializedName("UserHomeAddress") val userHomeAddress: Boolean,
        @SerializedName("UserAddressRadius") val userAddressRadius: Int,
        @SerializedName("UserResidencePolygon") val userResidencePolygon: Boolean,
        @SerializedName("OrgPolygonID") val orgPolygonId: List<Int>,
        @SerializedName("Addresses") val addresses: List<Address>
    ) {

        data class Address
        constructor(
            @SerializedName("Lat") val lat: Double,
            @SerializedName("Long") val lon: Double,
            @SerializedName("Address") val address: String,
            @SerializedName("AddressRadius") val addressRadius: Int
        )
    }

    /**
     * Each value defaults to -1 when built in Kotlin.
     */
    data class MobileLocations(
        @SerializedName("OverlapTimeInMin") val overlapTimeMin: Int = -1,
        @SerializedName("OverlapDistanceInMeters") val distanceMeters: Int = -1,
        @SerializedName("HistoryRetentionInDays") val retentionPeriodDays: Int = -1
    )

    /**
     * The only class in this model that implements java.io.Serializable; four boolean flags plus
     * two optional ids.
     */
    data class GeofenceCrossingActions(
        @SerializedName("PromptUser") val promptUser: Boolean,
        @SerializedName("EmailOrSMSUser") val emailOrSendUser: Boolean,
        @SerializedName("SendAlert") val sendAlert: Boolean,
        @SerializedName("ChangePolicy") val changePolicy: Boolean,
        @SerializedName("SwitchPolicyID") val switchToPolicyId: String?,
        @Deprecated("")
        @SerializedName("AlertTypeID") val alertTypeId: String?,
    ) : Serializable {


        /**
         * changePolicy and switchToPolicyId must agree: true with "p1" or false with null is
         * valid, while true with null or false with "p1" is not.
         */
        val isValid: Boolean
            get() = (changePolicy == true && switchToPolicyId != null) || (changePolicy == false && switchToPolicyId == null)

        /**
         * True only when all four flags are false; neither id is consulted.
         */
        fun noAction(): Boolean =
            promptUser == false && emailOrSendUser == false && sendAlert == false && changePolicy == false


        companion object {
            /**
             * All four flags are true and both ids null, so empty.isValid is false because
             * changePolicy is true without an id, and empty.noAction() is false as well.
             */
            val empty = GeofenceCrossingActions(true, true, true, true, null, null)

        }
    }

    /**
     * Either rule list may be null.
     */
    data class Rules(
        @SerializedName("EntryRules") val entryRules: List<Rule>?,
        @SerializedName("ExitRules") val exitRules: List<Rule>?
    ) {

        data class Rule
        constructor(
            @SerializedName("RuleAddress") val ruleAddress: RuleAddress,
            @SerializedName("Action") val action: Int = 0,
            @SerializedName("SwitchToPolicyId") val switchToPolicyId: String? = null,
            @SerializedName("GeofenceCrossingActions") val geofenceCrossingActions: GeofenceCrossingActions?,
        ) {
            // Only the address is checked; action, switchToPolicyId and geofenceCrossingActions do
            // not affect the result.
            fun isValid(): Boolean {
                return ruleAddress.isValid()
            }
        }

        data class RuleAddress
        constructor(
            @SerializedName("Lat") val lat: Double?,
            @SerializedName("Long") val lon: Double?,
            @SerializedName("Address") val address: String? = null,
            @SerializedName("PrimaryAddress") val isPrimary: Boolean = false,
            @SerializedName("AddressRadius") val radius: Float? = null,
            @SerializedName("PolygonId") val polygonId: Int? = null

        ) {
            fun isValid(): Boolean {
                // Latitude and longitude must both be present and non-zero and the radius must be
                // present and positive; for example lat 51.5, lon 0.0 fails here because lon is
                // zero.
                if ((lat != null && lat != 0.0) && (lon != null && lon != 0.0) && (radius != null && radius > 0.0f)) {
                    // Check Polygon ID
                    if (isPrimary || (polygonId != null && polygonId > -1)) {
                        return true
                    }
                }
                // Reached when any coordinate or radius test fails, or when a non-primary address
                // has no usable polygonId.
                return false
            }
        }
    }

    /**
     * statusActionAsInt keeps the raw integer from "StatusAction", and allowText is the only
     * optional field.
     */
    data class UserUpdateRecord
    constructor(
        @SerializedName("DynamicStatusId") val dynamicStatusId: Int,
        @SerializedName("StatusDesc") val statusDesc: String,
        @SerializedName("IconCodeId") val iconCodeId: Int,
        @SerializedName("IconUrl") val iconUrl: String,
        @SerializedName("FormatId") val formatId: Int,
        @SerializedName("SendLocation") val sendLocation: Boolean,
        @SerializedName("TemplateId") val templateId: Int,
        @SerializedName("StatusAction") val statusActionAsInt: Int,
        @SerializedName("AllowText") val allowText: Boolean? = null
    )

    ////// Policy Triggers
    data class UserPolicyTriggers(
        @SerializedName("UserUpdateId") val userUpdateId: Int,
        @SerializedName("UserPolicyTriggerType") val userPolicyTriggerType: Int,
    )

}
