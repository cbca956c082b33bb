/*
 * Holds location tracking settings, one Item per SettingType, read from JSON arrays and written
 * back out. An Item is built either from server syntax, with nested ids and no policy, or from the
 * flat syntax that toJson writes, with a FullPolicy read from the same object. fromJson fills the
 * EnumMap, getLocationPolicy reads it with fallbacks, and toJson serializes it. When an Item holds
 * a Valid FullPolicy, its rate, accuracy and retention getters take the policy's Android-specific
 * tracking values for some setting types instead of the stored ones.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import app.json2.JsonParser2
import app.json2.mapObjects
import com.calvelia.nfresponder.apis.features.policies.model.FullPolicy
import java.util.EnumMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocationPolicyData {
    companion object {
        /**
         * A single shared default that getLocationPolicy returns when no item is stored. It has no
         * accuracy, INVALID_RATE and no policy.
         */
        val silentPolicy: Item by lazy {
            Item(SettingType.SILENT, AccuracyType.NONE, Item.INVALID_RATE, false)
        }
    }

    enum class SettingType(val settingId: Int) {
        SILENT(0),
        ROUTINE_RESPONDER(1),
        ROUTINE_REPORTER(2),
        IN_SOS(3),
        EN_ROUTE(4),
        ON_SCENE(5),
        BEACONS_RATE(6),
        IN_ESCORT(7),
        ROUTINE(8),

        INVALID(100);


        companion object {
            /**
             * Unknown ids give INVALID, including the -1 default the Item parser uses for a
             * missing id.
             */
            fun valueOf(value: Int): SettingType {
                return entries.find { it.settingId == value } ?: INVALID
            }
        }
    }

    enum class AccuracyType(val accuracyId: Int) {
        NONE(1),
        LOW(2),
        BALANCED(3),
        HIGH(4);


        companion object {
            /**
             * The bands are tested in order, so a value on a shared edge goes to the earlier band.
             * For example, 50 gives HIGH and 2000 gives BALANCED. Negative values and values above
             * 40,000,000 give NONE.
             */
            fun fromMeters(accuracy: Int): AccuracyType {
                return when {
                    0 <= accuracy && accuracy < 51 -> HIGH
                    50 <= accuracy && accuracy < 2001 -> BALANCED
                    2000 <= accuracy && accuracy < 40_000_001 -> LOW
                    else -> NONE
                }
            }

            /**
             * A null or unknown id gives NONE. getAccuracyType passes null when the policy has no
             * accuracy.
             */
            fun valueOf(value: Int?): AccuracyType {
                return entries.find { it.accuracyId == value } ?: NONE
            }
        }
    }

    /**
     * accuracyType and rateSec are private, so readers go through getters that may replace them
     * with policy values. fullPolicy is mutable, and toJson(FullPolicy) overwrites it on every
     * stored item.
     */
    class Item {
        val settingType: SettingType
        private val accuracyType: AccuracyType
        private val rateSec: Double
        val disabled: Boolean
        var fullPolicy: FullPolicy

        fun hasPolicy(): Boolean {
            return fullPolicy is FullPolicy.Valid
        }

        /**
         * Builds a new Item, overriding only the named arguments. The receiver is unchanged, but
         * the FullPolicy reference is shared unless a new one is passed.
         */
        fun mutatedWith(
            settingType: SettingType = this.settingType,
            accuracy: AccuracyType = this.accuracyType,
            intervalSec: Double = this.rateSec,
            disabled: Boolean = this.disabled,
            policy: FullPolicy = this.fullPolicy
        ): Item {
            return Item(settingType, accuracy, intervalSec, disabled, policy)
        }

        companion object {
            const val TAG = "Item"
            const val SETTING_TYPE = "SettingType"
            const val TYPE_ID = "TypeId"
            const val ACCURACY = "Accuracy"
            const val ACCURACY_LEVEL_ID = "AccuracyLevelId"
            const val RATE = "Rate"
            const val DISABLED = "Disabled"


            /**
             * The rate used when RATE is absent from the JSON, and the rate of silentPolicy.
             */
            const val INVALID_RATE = -1.0
        }

        constructor(
            settingType: SettingType,
            accuracyType: AccuracyType,
            rateSec: Double,
            disabled: Boolean,
            policy: FullPolicy = FullPolicy.None
        ) {
            this.settingType = settingType
            this.accuracyType = accuracyType
            this.rateSec = rateSec
            this.disabled = disabled
            fullPolicy = policy
        }

        /**
         * Server syntax reads SettingType.TypeId and Accuracy.AccuracyLevelId and never attaches a
         * policy. The flat form reads plain ints and takes the policy from the same object. A
         * missing id falls back to -1, which maps to INVALID or NONE.
         */
        constructor(jsonObject: JSONObject, serverSyntax: Boolean) {
            if (serverSyntax) {
                // server syntax nests the ids in sub-objects
                val parser = JsonParser2(jsonObject)
                val settingTypeParse = parser.getObjectParser(SETTING_TYPE)
                settingType = SettingType.valueOf(settingTypeParse.getInt(TYPE_ID, -1))
                val accuracyParse = parser.getObjectParser(ACCURACY)
                accuracyType = AccuracyType.valueOf(accuracyParse.getInt(ACCURACY_LEVEL_ID, -1))
                rateSec = parser.getDouble(RATE, INVALID_RATE)
                disabled = parser.getBoolean(DISABLED, false)
                fullPolicy = FullPolicy.None
            }
            else {
                val parser = JsonParser2(jsonObject)
                settingType = SettingType.valueOf(parser.getInt(SETTING_TYPE, -1))
                accuracyType = AccuracyType.valueOf(parser.getInt(ACCURACY, -1))
                rateSec = parser.getDouble(RATE, INVALID_RATE)
                disabled = parser.getBoolean(DISABLED, false)

                // The policy is read from the same object that toJson writes the policy fields
                // into.
                fullPolicy = FullPolicy.fromJson(jsonObject)
            }
        }

        /**
         * With a Valid policy, the routine, escort and INVALID types use the policy's Android
         * intervalSeconds, or the stored rate if any link in that chain is null. All other types,
         * and any item without a Valid policy, keep the stored rate.
         */
        fun getRateSec(): Double {
            if (fullPolicy is FullPolicy.Valid) {
                return when (settingType) {
                    SettingType.SILENT, SettingType.IN_SOS -> rateSec

                    SettingType.ROUTINE_RESPONDER, SettingType.ROUTINE_REPORTER, SettingType.ROUTINE,
                    SettingType.IN_ESCORT, SettingType.INVALID -> {
                        val locationTracking = (fullPolicy as FullPolicy.Valid).policyItem.locationTracking
                        locationTracking?.androidSpecific?.intervalSeconds ?: rateSec
                    }

                    else -> rateSec
                }
            } else {
                return rateSec
            }
        }

        /**
         * For routine, escort and INVALID types with a Valid policy, the policy value is shifted
         * up by one. For example, a policy accuracy of 2 gives valueOf(3), which is BALANCED. A
         * missing policy accuracy gives NONE, not the stored accuracy.
         */
        fun getAccuracyType(): AccuracyType {
            if (fullPolicy is FullPolicy.Valid) {
                return when (settingType) {
                    SettingType.SILENT, SettingType.IN_SOS -> accuracyType

                    SettingType.ROUTINE_RESPONDER, SettingType.ROUTINE_REPORTER,
                    SettingType.ROUTINE, SettingType.IN_ESCORT, SettingType.INVALID -> {
                        val locationTracking = (fullPolicy as FullPolicy.Valid).policyItem.locationTracking
                        // the policy's accuracy is one below the accuracyId
                        AccuracyType.valueOf(locationTracking?.androidSpecific?.accuracy?.plus(1))
                    }

                    else -> accuracyType
                }
            } else {
                return accuracyType
            }
        }

        fun getPolicyName(): String? {
            if (fullPolicy is FullPolicy.Valid) {
                return (fullPolicy as FullPolicy.Valid).policyItem.policyDetails.name
            } else {
                return null
            }
        }

        fun getPolicyColorCode(): String? {
            if (fullPolicy is FullPolicy.Valid) {
                return (fullPolicy as FullPolicy.Valid).policyItem.policyDetails.colorCode
            } else {
                return null
            }
        }

        /**
         * SILENT and the routine, escort and INVALID types read the policy's retentionDays, or 0
         * when it is absent. Every other type, and any item without a Valid policy, gives null.
         */
        fun getLocationRetentionDays(): Int? {
            if (fullPolicy is FullPolicy.Valid) {
                return when (settingType) {
                    SettingType.SILENT -> {
                        val locationTracking = (fullPolicy as FullPolicy.Valid).policyItem.locationTracking
                        locationTracking?.androidSpecific?.retentionDays ?: 0
                    }

                    SettingType.ROUTINE_RESPONDER,
                    SettingType.ROUTINE_REPORTER,
                    SettingType.ROUTINE,
                    SettingType.IN_ESCORT,
                    SettingType.INVALID -> {
                        val locationTracking = (fullPolicy as FullPolicy.Valid).policyItem.locationTracking
                        locationTracking?.androidSpecific?.retentionDays ?: 0
                    }

                    SettingType.IN_SOS, SettingType.EN_ROUTE, SettingType.ON_SCENE -> null

                    else -> null
                }
            } else {
                return null
            }
        }

        /**
         * These Bluetooth getters cast without checking and throw ClassCastException unless the
         * policy is Valid. Callers should check hasBTSpecific first.
         */
        fun getBluetoothDistanceMeters(): Float? {
            val locationTracking = (fullPolicy as FullPolicy.Valid).policyItem.locationTracking
            return locationTracking?.bt?.distanceMeters
        }

        fun getBluetoothDurationInMinutes(): Int? {
            val locationTracking = (fullPolicy as FullPolicy.Valid).policyItem.locationTracking
            return locationTracking?.bt?.durationMinutes
        }

        fun getBluetoothDetentionDays(): Int? {
            val locationTracking = (fullPolicy as FullPolicy.Valid).policyItem.locationTracking
            return locationTracking?.bt?.detentionDays
        }

        fun hasBTSpecific(): Boolean {
            // Returns true only when the policy is Valid and its locationTracking has a non-null
            // bt section.
            return (fullPolicy as? FullPolicy.Valid)?.policyItem?.locationTracking?.bt?.let { true } ?: false
        }

        /**
         * Writes the flat syntax read by the constructor when serverSyntax is false, then adds the
         * policy fields to the same object. On a JSONException, the partly filled object is
         * returned.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()

            try {
                json.put(SETTING_TYPE, settingType.settingId)
                json.put(ACCURACY, accuracyType.accuracyId)
                json.put(RATE, rateSec)
                json.put(DISABLED, disabled)

                // policy items
                fullPolicy.toJson(json)
            } catch (exception: JSONException) {
                exception.message
            }

            return json
        }

        /**
         * The rate shown is the effective rate from getRateSec, but the accuracy shown is the
         * stored value, not the result of getAccuracyType.
         */
        override fun toString(): String {
            return (
                    "SettingType=${settingType.name}, Policy=${fullPolicy.debugName}, " +
                            "Rate=${getRateSec()} [sec], Disabled=${disabled}, " +
                            "Accuracy=${accuracyType.name}"
                    )
        }
    }

    /**
     * Holds at most one item per SettingType, so a later duplicate in the input replaces an
     * earlier one. EnumMap iterates in declaration order, which sets the order of toJson's output.
     */
    private val policyMap = EnumMap<SettingType, Item>(SettingType::class.java)

    /**
     * Reads the server-syntax array under LocationSettingEntities. If the key is absent, the array
     * is null and the map is left unchanged.
     */
    fun fromJson(jsonObject: JSONObject): LocationPolicyData {
        return fromJson(jsonObject.optJSONArray("LocationSettingEntities"), true)
    }

    /**
     * A stored item is returned first. Otherwise IN_ESCORT falls back to the IN_SOS item, and if
     * that is also missing, the recursive call returns silentPolicy. Every other missing type
     * gives silentPolicy.
     */
    fun getLocationPolicy(type: SettingType): Item {
        // if a policy is stored for the type, then return it
        policyMap.get(type).let {
            if (it != null) {
                return it
            }
        }

        // else, return a default policy
        when (type) {
            SettingType.SILENT -> return silentPolicy

            SettingType.IN_ESCORT -> {
                // if escort policy is not provided, then provide policy of the SOS
                policyMap.get(SettingType.IN_SOS).let {
                    return it ?: getLocationPolicy(SettingType.IN_SOS)
                }
            }

            else -> return silentPolicy
        }
    }

    /**
     * Valid as soon as at least one item is stored, whatever its contents.
     */
    fun isValid(): Boolean {
        return policyMap.isNotEmpty()
    }


    fun toJson(): JSONArray {
        val policiesJson = JSONArray()

        policyMap.values.toList().let {
            it.forEach {
                policiesJson.put(it.toJson())
            }
        }

        return policiesJson
    }

    override fun toString(): String {
        val policySize = policyMap.size

        val buildStr = "PolicyMap($policySize): " + policyMap.entries.joinToString(", ") { "{ ${it.key.name}:${it.value}" }
        return buildStr
    }

    /**
     * Adds to the existing map without clearing it, and returns this so the call can be chained.
     */
    fun fromJson(jsonArray: JSONArray?, fromServer: Boolean): LocationPolicyData {
        jsonArray?.let {
            it.mapObjects { json -> Item (json, fromServer) }?.forEach {
                policyMap.put(it.settingType, it)
            }
        }

        return this
    }

    /**
     * Assigns the given policy to every stored item before serializing it. All items then share
     * that instance, and the change remains after the call.
     */
    fun toJson(fullPolicy: FullPolicy): JSONArray {
        val policiesJson = JSONArray()

        policyMap.values.toList().let {
            it.forEach {
                it.fullPolicy = fullPolicy
                val json = it.toJson()
                policiesJson.put(json)
            }
        }

        return policiesJson
    }
}
