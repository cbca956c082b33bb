/*
 * Builds and caches the reporter's question lists for each location type from organisation config,
 * and also exposes config flags, user permission checks and emergency-number lookups.
 * loadQuestions parses the comma-separated code lists stored under config keys 66, 67 and 68 into
 * InfoData lists, kept in the module-level questionsByCode map under the same keys.
 * getQuestionsByCode, getQuestionsForType and hasQuestions read that map, and clearQuestionCache
 * empties it, so the readers give null for a key until loadQuestions has run. Each flag and
 * permission check except isOtherLocationAllowed prints a RuntimeException from the configuration
 * store and reports false.
 */
package com.calvelia.nfresponder.apis.features.reporter.utils

import android.content.Context
import android.text.TextUtils
import app.incident.InfoData
import app.incident.TypeData
import app.incident.TypeValue
import util.ifNullOrEmpty
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.model.InputType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions
import com.calvelia.nfresponder.apis.model.panic.PanicModel

/**
 * Reads flag 145 from the org config on every call and returns false if the store throws a
 * RuntimeException.
 */
fun isFlag145Enabled(): Boolean
    {
        return try {
            ConfigurationStore.getInstance().orgConfigs.flagCheck(145)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            false
        }
    }


/**
 * This is a getter, so the flag is read again on every access instead of being cached.
 */
val isFlag292Enabled: Boolean
    get() {
        return try {
            ConfigurationStore.getInstance().orgConfigs.flagCheck(292)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            false
        }
    }

fun isFlag297Enabled(): Boolean
    {
        return try {
            val store = ConfigurationStore.getInstance()
            store.orgConfigs.flagCheck(297)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            false
        }
    }


/**
 * The permission checks below share one path: store, then user details, then permissions, then
 * isGranted for one id, with false on a RuntimeException.
 */
val isAutoDispatchAllowed: Boolean
    get() {
        return try {
            val store = ConfigurationStore.getInstance()
            val details = store.userDetails
            val permissions = details.permissions
            permissions.isGranted(Permissions.PermissionIds.isOpenEventWithAutoDispatchPermission)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            false
        }
    }

val isRegularReportAllowed: Boolean
    get() = try {
        val store = ConfigurationStore.getInstance()
        val details = store.userDetails
        val permissions = details.permissions
        permissions.isGranted(Permissions.PermissionIds.isRegularReportPermission)
    } catch (e: RuntimeException) {
        e.printStackTrace()
        false
    }

val isCallInReporterAllowed: Boolean
    get() {
        return try {
            val store = ConfigurationStore.getInstance()
            val details = store.userDetails
            val permissions = details.permissions
            permissions.isGranted(Permissions.PermissionIds.isSupportCallInReporter)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            false
        }
    }

val isVideoInReporterAllowed: Boolean
    get() {
        return try {
            val store = ConfigurationStore.getInstance()
            val details = store.userDetails
            val permissions = details.permissions
            permissions.isGranted(Permissions.PermissionIds.isSupportVideoInReporter)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            false
        }
    }

val isSelfDispatchAllowed: Boolean
    get() {
        return try {
            val store = ConfigurationStore.getInstance()
            val details = store.userDetails
            val permissions = details.permissions
            permissions.isGranted(Permissions.PermissionIds.isOpenEventWithSelfDispatchPermission)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            false
        }
    }

/**
 * Unlike the other checks, a RuntimeException here yields true, so the other-location option stays
 * allowed when the permissions can't be read.
 */
fun isOtherLocationAllowed(): Boolean
    {
        return try {
            val store = ConfigurationStore.getInstance()
            val details = store.userDetails
            val permissions = details.permissions
            permissions.isGranted(Permissions.PermissionIds.isOpenEventOtherLocationPermission)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            true
        }
    }

/**
 * Must run before the question readers, which otherwise return null. A RuntimeException stops the
 * build where it occurred, for example NoSuchElementException from an unknown code in fromCode or
 * NumberFormatException from a digit string too long for Int. Lists already stored stay in place
 * and later ones are not built.
 */
fun loadQuestions() {
    try {
        buildQuestionLists()
    } catch (e: RuntimeException) {
        e.printStackTrace()
        mutableMapOf<Int, List<InfoData>>()
    }
}

//region helper functions

private val questionsByCode = mutableMapOf<Int, List<InfoData>>()
/**
 * Returns config entry 62, or an empty string when it is absent; unlike the checks above it does
 * not catch store exceptions.
 */
val orgPhoneConfig: String
    get() {
        val org = ConfigurationStore.getInstance().orgConfigs
        return org[62] ?: ""
    }

/**
 * Prefers the call-centre number from PanicModel. The config number from entry 82, or "911" when
 * that entry is missing or empty, is passed to ifNullOrEmpty as the fallback, and the null-safe
 * calls pass a null model or number on as null.
 */
fun getEmergencyNumber(context: Context): String {
    val model = PanicModel.getOrCreate(context)
    val ALTERNATIVE_EMERGENCY_NUMBER = orgEmergencyNumberConfig ?: "911"
    return model?.getCallCentreDetails()?.getNumber().ifNullOrEmpty(ALTERNATIVE_EMERGENCY_NUMBER)
}

/**
 * Returns entry 82 only when it is non-null and non-empty; a missing entry, an empty entry or a
 * store RuntimeException all give null.
 */
val orgEmergencyNumberConfig: String?
    get() {
        return try {
            val number = ConfigurationStore.getInstance().orgConfigs[82]
            if (number != null && !TextUtils.isEmpty(number)) number else null
        } catch (e: RuntimeException) {
            e.printStackTrace()
            null
        }
    }


/**
 * Gives null for a key not built yet, such as before loadQuestions or after clearQuestionCache.
 */
fun getQuestionsByCode(code: Int) = questionsByCode[code]

/**
 * Maps a location type to its config key: POI to 67, Road to 68, and Address and any other type to
 * 66.
 */
fun getQuestionsForType(type: AddressResult.Type): List<InfoData>? {
    return when (type) {
        AddressResult.Type.POI -> questionsByCode[67]
        AddressResult.Type.Address -> questionsByCode[66]
        AddressResult.Type.Road -> questionsByCode[68]
        else -> questionsByCode[66]
    }
}

/**
 * True once any key is stored, even with an empty list; an org with no entry 66 still stores an
 * empty address list.
 */
val hasQuestions get() = questionsByCode.isNotEmpty()

/**
 * Each block reads one config entry, keeps the numeric items, maps each code through its enum and
 * stores the result under the same key, overwriting an earlier build. Duplicate codes become
 * duplicate questions.
 */
private fun buildQuestionLists() {
        // "Address info"
        if (true) {
            // For example, "1, 4,x," splits into "1", " 4", "x" and ""; isNumeric keeps "1" and "
            // 4", which gives Entrance and Apartment. A missing entry splits to one empty item and
            // so yields an empty list.
            val codes = (ConfigurationStore.getInstance().orgConfigs[66] ?: "").split(",")
                .filter { isNumeric(it) }

            // The list is sorted by the enum's order, not by config order, so "8,1" still shows
            // Entrance before Name.
            val questions = codes
                .map { code ->
                    val num = code.trim().toInt()
                    val definition = AddressInfo.fromCode(num)

                    InfoData(code = num,
                        inputType = InputType.TEXT,
                        typeData = TypeData(
                            stringRes = definition.stringRes
                        ),
                        order = definition.order
                    )
                }
                .sortedBy { it.order }

            questionsByCode[66] = questions
        }

        // "POI info"
        if (true) {
            val codes = (ConfigurationStore.getInstance().orgConfigs[67] ?: "")
                .split(",")
                .filter(::isNumeric)

            val questions = codes
                .map { code ->
                    val num = code.trim().toInt()
                    val definition = PoiInfo.fromCode(num)

                    InfoData(
                        code = num,
                        inputType = InputType.TEXT,
                        typeData = TypeData(
                            stringRes = definition.stringRes
                        ),
                        order = definition.order
                    )
                }
                .sortedBy { it.order }
                .toMutableList()
            // Comments is appended when the org left it out; its order of 3 is the highest in
            // PoiInfo, so it stays last without sorting again.
            if (questions.firstOrNull { it.code == PoiInfo.Comments.code } == null)
                questions.add(
                  InfoData(
                        code = PoiInfo.Comments.code,
                        inputType = InputType.TEXT,
                        typeData = TypeData(
                            stringRes = PoiInfo.Comments.stringRes
                        ),
                        order = PoiInfo.Comments.order
                    )
                )
            questionsByCode[67] = questions
        }

        // "Road info"
        if (true) {
            val roadInfoConfigString = ConfigurationStore.getInstance().orgConfigs[68] ?: ""
            val codes = roadInfoConfigString
                .split(",")
                .filter { isNumeric(it) }
                .toMutableList()
            // Listing CloseTo (code 2) adds Extra (code 32) as well, so a config of "2" builds
            // both CloseTo and Extra.
            val containsCloseTo = codes.contains(RoadInfo.CloseTo.code.toString())
            if (containsCloseTo) {
                codes.add(RoadInfo.Extra.code.toString())
            }

            val questions = codes
                .map { code ->
                    val num = code.trim().toInt()
                    val definition = RoadInfo.fromCode(num)
                    // Direction and BeforeAfter become choice questions with fixed values and
                    // InputType.NONE, CloseTo takes a number, and every other code is free text.
                    when (definition) {
                        RoadInfo.Direction -> InfoData(
                            inputType = InputType.NONE,
                            code = RoadInfo.Direction.code,
                            typeData = TypeData(
                                stringRes = RoadInfo.Direction.stringRes,
                                values = listOf(
                                    TypeValue(1, R.string.north, result = "N"),
                                    TypeValue(2, R.string.west, result = "W"),
                                    TypeValue(3, R.string.east, result = "E"),
                                    TypeValue(4, R.string.south, result = "S"),
                                )
                            ),
                            order = RoadInfo.Direction.order
                        )
                        RoadInfo.BeforeAfter -> InfoData(
                            inputType = InputType.NONE,
                            code = RoadInfo.BeforeAfter.code,
                            typeData = TypeData(
                                stringRes = RoadInfo.BeforeAfter.stringRes,
                                values = listOf(
                                    TypeValue(1, R.string.before, result = "false"),
                                    TypeValue(2, R.string.after, result = "true"),
                                )
                            ),
                            order = RoadInfo.BeforeAfter.order
                        )
                        RoadInfo.CloseTo -> InfoData(
                            inputType = InputType.NUMBER,
                            code = num,
                            typeData = TypeData(
                                stringRes = definition.stringRes
                            ),
                            order = definition.order
                        )
                        else -> InfoData(
                            inputType = InputType.TEXT,
                            code = num,
                            typeData = TypeData(
                                stringRes = definition.stringRes
                            ),
                            order = definition.order
                        )
                    }
                }
                .toMutableList()

            // BeforeAfter is appended when it is missing. For example, config "2,1" builds
            // CloseTo, Direction and Extra, adds BeforeAfter, and after sorting yields Direction,
            // CloseTo, BeforeAfter, Extra.
            if (questions.firstOrNull { it.code == RoadInfo.BeforeAfter.code } == null)
                questions.add(
                    InfoData(
                        inputType = InputType.NONE,
                        code = RoadInfo.BeforeAfter.code,
                        typeData = TypeData(
                            stringRes = RoadInfo.BeforeAfter.stringRes,
                            values = listOf(
                                TypeValue(1, R.string.before, result = "false"),
                                TypeValue(2, R.string.after, result = "true"),
                            )
                        ),
                        order = RoadInfo.BeforeAfter.order
                    )
                )

            // Sorting only here, after both additions, puts the added Extra and BeforeAfter into
            // their order slots.
            questionsByCode[68] = questions.sortedBy { it.order }
        }
}

/**
 * Null, empty or whitespace-only input gives false; otherwise the result is true only if the
 * trimmed text is all digits, so "-1" is rejected.
 */
private fun isNumeric(str: String?) =
    if (str.isNullOrBlank()) false else str.trim().all { it.isDigit() }

/**
 * After this, hasQuestions is false and the readers return null until loadQuestions runs again.
 */
fun clearQuestionCache() {
    questionsByCode.clear()
}



//endregion
