/*
 * Wraps the server's unit endpoints (join, unassign, assign as leader, fetch one unit, list units)
 * and parses their JSON replies with Gson. Whenever a call changes the local user's unit,
 * storeUnitDetails copies the unit id, name and unit-user id into ConfigurationStore's user
 * details and saves them. Reads of the current unit take the id from those same user details, so a
 * join or unassign decides what later fetches return. The unit list goes through a file cache: the
 * cached copy is delivered first, then the network copy replaces it.
 */
package com.calvelia.nfresponder.apis.model.units

import android.content.Context
import concurrent.containsItem
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.model.configuration.ApiCompat
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.Versions
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitActiveUser
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitEntry
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitEntryExp
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitInlaySlot
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitMember
import com.calvelia.nfresponder.apis.model.mobile_user_state.getSkillIds
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import java.io.File
import java.lang.ref.WeakReference
import kotlin.reflect.KFunction1

class UnitsRepository( context: Context) {
    /**
     * Held weakly so the repository never keeps the Context alive; once it is collected,
     * storeUnitDetails still updates the in-memory user details but skips saving them.
     */
    private val contextRef = WeakReference(context)
    private val cacheFileName = "UnitsCache.json"

    /**
     * The compatibility check runs once, on first access; later calls keep the function chosen
     * then.
     */
    val joinFunction by lazy {
        chooseJoinFunction()
    }

    private fun chooseJoinFunction() : KFunction1<Long, JoinUnitResponse?> =
            if( ApiCompat().compatible( Versions.API5_5))
                /**
                 * Only the 5.5 path gets an error code back from the server; the legacy path
                 * always wraps its result as a success.
                 */
                this::joinUnit5dot5
            else
                this::joinUnitLegacy

    /**
     * A null string gives null, but malformed JSON makes Gson throw, and the exception reaches the
     * caller unless the call site catches it.
     */
    private fun parseUnitData(json: String?) : UnitData? =
        json?.let {
            Gson().fromJson( it, UnitData::class.java)
        }

    data class JoinUnitResponse(
        @SerializedName("UnitData" ) val unitData: UnitEntryExp?,
        @SerializedName("AssignUserToUnitErrorType" ) val errorCode: Int? = null
    ) {
        /**
         * A missing code counts as success: null becomes 0, so true, while a code of 2 gives
         * false.
         */
        fun isSuccess() = 0 == (errorCode ?: 0)
        enum class JoinErrorType( val code: Int) {
            SUCCESS(0),
            EXCEEDED_CAPACITY(1),
            USER_DOES_NOT_MATCH_GRE(2),
            NONE(-1);
            companion object {
                /**
                 * A null id also maps to 0 and so to SUCCESS; any code not listed, such as 7, maps
                 * to NONE.
                 */
                fun fromCode(id: Int?) =
                    entries.find { it.code == ( id?:0) } ?: NONE
            }
        }
    }

    private fun getContext() = contextRef.get()

    /**
     * Of these fields, unassignUser reads only unitData.
     */
    data class RemoveUserResult(@SerializedName("Result") val success: Boolean? = false,
                                @SerializedName("UnitSetUserror")val error: String? = "",
                                @SerializedName("UnitData")val unitData: UnitEntryExp?
    )

    /**
     * Matches a reply whose top-level object holds a "Units" array.
     */
    private data class UnitData(
        @SerializedName("Units") val units: List<UnitEntry>
    )

    fun unassignUser(userId: Long,
                     unitId:Long): UnitEntryExp? {

        val qb = ApiClient()
        val joinUnitUrl= ServerUrlBuilder()
            .buildApiPath("Units/UnAssignUser/json/#org/#org")
            .toString()
        // Unlike the join calls, this body carries the organisation id together with both the user
        // and the unit.
        val body = JsonBuilder(
            "OrganizationID" to ConfigurationStore.instance.orgId,
            "UserId" to userId,
            "UnitId" to unitId,

            ).toString()
        val response = qb.post(joinUnitUrl, body)

        // returns UnitEntryExp or null if fetch or parse fails on raw response data.
        // failure is detected but not disambiguated
        val body2= response.body.takeIf{response.isSuccessful}
        return body2?.
                let{
                    Gson().fromJson(body2, RemoveUserResult::class.java)
                }?.
                unitData?.also { unitData ->
                    //removing local user from unit, so clear the stored unit details
                    if (userId == ConfigurationStore.instance.userId)
                        // This runs only when the reply had unitData and the removed user is the
                        // local user; in every other case the stored unit stays as it was.
                        storeUnitDetails(null)
                }
    }

    // Assigns the given user as team leader through the AssignUser endpoint
    fun assignUserAsLeader( userId: Long): UnitEntryExp? {

        val qb = ApiClient()
        val joinUnitUrl= ServerUrlBuilder()
            .buildApiPath("Units/AssignUser/json/#org/#org")
            .toString()
        // The body names no unit, only the organisation, the user and the leader flag.
        val body = JsonBuilder(
            "OrganizationID" to ConfigurationStore.instance.orgId,
            "UserId" to userId,
            "IsTeamLeader" to true,
        ).toString()

        val response = qb.post(joinUnitUrl, body)

        // On success the returned unit is stored as the current unit whichever userId was passed
        // in, and a failed request or empty body returns null with nothing stored.
        return (response.body.takeIf{ response.isSuccessful})?.
                let {
                    Gson().fromJson( it, UnitEntryExp::class.java)
                }?.also { unitData ->
                    storeUnitDetails( unitData)
                }
    }

    /**
     * Joins the local user to unitId through AssignUser2 and returns the reply with its error
     * code.
     */
    @Suppress("LocalVariableName")
    private fun joinUnit5dot5( unitId: Long): JoinUnitResponse? {
        /* v5.5 assignUser function */

        val qb = ApiClient()
        val joinUnitUrl= ServerUrlBuilder()
            .buildApiPath("Units/AssignUser2/json/#org/#org")
            .toString()
        // The user is always the locally configured one, so only the local user can join through
        // this call.
        val body = JsonBuilder(
            "UserId" to ConfigurationStore.instance.userId,
            "UnitId" to unitId,
            "isPartOfUnit" to true,
        ).toString()

        val response = qb.post(joinUnitUrl, body)

        // If the server reports an error code the reply is still returned, so callers can read it,
        // but the stored unit is left unchanged.
        return response
            .takeIf{ response.isSuccessful}
            ?.body
            ?.let {
                Gson().fromJson( it, JoinUnitResponse::class.java)
            }?.
            also { joinUnitResponse ->

                if (joinUnitResponse.isSuccess()) {
                    storeUnitDetails( joinUnitResponse.unitData)
                }
            }
    }

    /**
     * Joins through the older AssignUser endpoint, which returns a bare unit rather than an error
     * code.
     */
    @Suppress("LocalVariableName")
    private fun joinUnitLegacy( unitId: Long): JoinUnitResponse? {
        /* pre-5.5 version of joinUnit */

        val qb = ApiClient()
        val joinUnitUrl= ServerUrlBuilder()
            .buildApiPath("Units/AssignUser/json/#org/#org")
            .toString()
        val body = JsonBuilder(
            "UserId" to ConfigurationStore.instance.userId,
            "UnitId" to unitId,
            "isPartOfUnit" to true,
        ).toString()
        val response = qb.post(joinUnitUrl, body)
        return response.
            body.
                takeIf{ response.isSuccessful}?.
                let{
                    Gson().fromJson(it, UnitEntryExp::class.java)
                }?.
                let { unitData->
                    JoinUnitResponse( unitData= unitData).also {
                        storeUnitDetails( unitData)
                    }
                }
    }

    /**
     * Writes the unit into the shared user details; null clears it to the values the rest of this
     * class treats as no unit.
     */
    private fun storeUnitDetails( unitEntry: UnitEntryExp?) {
        val userDetails = ConfigurationStore.instance.userDetails
        if( null==unitEntry) {
            // -1 is the "no unit" marker; fetchCurrentUnitDetails makes no request for any id at
            // or below zero.
            userDetails.unitId = -1
            userDetails.unitName = ""
            userDetails.unitUserId = -1
        }
        else {
            userDetails.unitId = unitEntry.unitId
            userDetails.unitUserId = unitEntry.unitUserId
            userDetails.unitName = unitEntry.name
        }
        // The fields above are set even without a Context; only the save depends on it.
        getContext()?.let { context->
            ConfigurationStore.instance.setUserDetails( context, userDetails, true)
        }
    }

    /**
     * Queries the picker profile for the stored unit id and returns the first match, or null on
     * failure or an empty list.
     */
    fun fetchCurrentUnit(): UnitEntry? {
        // No check on the id here, so the request is sent even when the stored id is -1.
        val unitId= ConfigurationStore.instance.userDetails.unitId

        val apiClient = ApiClient()
        val unitqURL = ServerUrlBuilder()
            .buildApiPath("Units/DynamicQuery/json/#org/#org")
            .appendQueryParameter("Profile", "UnitsForMobileUnitPicker")
            .appendQueryParameter("UnitId", unitId.toString())
            .toString()
        val response = apiClient.get(unitqURL)
        return (response.body.takeIf{ response.isSuccessful})?.
            let{
                parseUnitData(it)
            }?.units?.firstOrNull()
    }

    fun fetchCurrentUnitDetails(): UnitEntryExp? {
        val unitId= ConfigurationStore.instance.userDetails.unitId
        // Only a positive id leads to a request: after an unassign the id is -1, so null comes
        // back with no network call.
        return (unitId > 0L).takeIf{ it }?.let {
            fetchUnit(
                unitId
            )
        }
    }

    /**
     * Builds one entry per ObjectType, in the enum's order, each holding the skill ids that
     * getSkillIds gives for that type.
     */
    fun mapSkillIdsByType(unitDesc: UnitEntryExp) =
        UnitMember.ObjectType.entries.map {
            Pair( it,
                unitDesc.getSkillIds( it))
        }.toMap()

    data class MatchDigest(
        val id: Int?,
        val name: String?,
        val iconUri: String?
    )

    /**
     * Makes one slot per active user in two passes: first each user's roles, groups and equipment
     * become digests keyed by userId, then each user gets the first digest whose id appears in
     * matchAgainst for its type. Types are tried in enum order, so a match on an earlier type wins
     * over later ones. If two users share a userId, toMap keeps the later user's lists and both
     * slots use them.
     */
    fun buildInlaySlots(
        activeUsers: List<UnitActiveUser>,
        matchAgainst: Map<UnitMember.ObjectType, Set<Int>?>
    ) =
        activeUsers.map { activeUser ->
            Pair(
                activeUser.userId,
                mapOf(
                    UnitMember.ObjectType.ROLE to
                            activeUser.titleList?.map {
                                MatchDigest( it.id, it.name, it.iconUrl)
                            },
                    UnitMember.ObjectType.GROUP to
                            activeUser.departmentList?.map {
                                MatchDigest( it.id, it.name, it.iconUrl)
                            },
                    UnitMember.ObjectType.EQUIPMENT to
                            activeUser.equipmentList?.map {
                                MatchDigest( it.id, it.name, it.iconUrl)
                            }
                )
            )
        }.toMap().
        let { inlayBands ->
            activeUsers.mapIndexed { index, activeUser ->
                val inlay = UnitMember.ObjectType.entries
                    .flatMap { inlayType->
                        inlayBands[activeUser.userId]
                            ?.get( inlayType)
                            ?.mapNotNull {
                                /* keep only digests whose id is among the ids
                                to match for this type */

                                it.takeIf {
                                    // Each type is checked only against its own id set from
                                    // matchAgainst.
                                    matchAgainst[inlayType].containsItem(
                                        it.id
                                    )
                                }
                            }
                            ?.firstOrNull()
                            ?.run {
                                // Wrapping the single match in a list lets flatMap join the types,
                                // with emptyList for a type that has no match.
                                listOf(
                                    MatchDigest(
                                        id = id,
                                        name = name,
                                        iconUri = iconUri,
                                    )
                                )
                            }
                            ?: emptyList()
                    }
                    .firstOrNull()
                    ?.let {
                        // With no match of any type the slot gets id -1 and null texts, which
                        // become empty strings below.
                        MatchDigest(it.id, it.name, it.iconUri)
                    }
                    ?: MatchDigest(
                        id = -1,
                        name = null,
                        iconUri = null
                    )
                // slotId counts from 1, so the third active user gets slot 3; the icon and name
                // are passed by position, icon first.
                UnitInlaySlot(
                    slotId = index + 1,
                    inlay.iconUri ?: "",
                    inlay.name ?: "",
                    isMandatory = false,
                    userAvatar = activeUser.iconUrl ?: "",
                    userName = Localisation.formatName(
                        firstName = activeUser.firstName,
                        lastName = activeUser.lastName
                    ),
                    userId = activeUser.userId,
                    isTeamLeader = activeUser.isTeamLeader
                )
            }
        }

    /**
     * Fetches a single unit by id from Units/Query and returns the first element of its "Units"
     * array.
     */
    fun fetchUnit(unitId: Long): UnitEntryExp? {
        val apiClient = ApiClient()

        val unitqURL = ServerUrlBuilder()
            .buildApiPath("Units/Query/json/#org/#org")
            .appendQueryParameter("UnitId", unitId.toString())
            .toString()

        val rawBody = apiClient
            .get(unitqURL)
            .takeIf { it.isSuccessful }
            ?.body

        // null returned for any failure(fetch or parse) no distinction.
        return try {
            // A null body, a reply that is not an object, a missing "Units" key or an empty array
            // (get(0) throws) all end in the catch below.
            JsonParser
                .parseString(rawBody)
                .asJsonObject
                .getAsJsonArray("Units")
                .run {
                    Gson().fromJson(get(0), UnitEntryExp::class.java)
                }
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * The callback can run twice: first with the cached units, then with the fresh ones. The
     * return value is the fresh list, or the cached list when the request fails or parses to null.
     */
    fun loadUnitsCached(context: Context, resultLambda: (List<UnitEntry>) -> Unit): List <UnitEntry>? =
        File( context.cacheDir, cacheFileName).let { cache ->
            val cachedUnits = try {
                // readText throws when no cache file exists yet; that is caught and the first
                // callback is skipped.
                parseUnitData( cache.readText())?.units?.also {
                    resultLambda( it)
                }
            } catch( ex: Exception) {
                null
            }
            val apiClient = ApiClient()
            val unitqURL = ServerUrlBuilder()
                .buildApiPath("Units/DynamicQuery/json/#org/#org")
                .appendQueryParameter(
                    "Profile",
                    "UnitsForMobileUnitPicker")
                .toString()
            // Unlike fetchCurrentUnit, no UnitId filter is sent, so the whole picker list is
            // requested.
            apiClient.get(unitqURL).
                takeIf{ it.isSuccessful }?.
                body?.
                also { body ->
                    cache.writeText( body)
                }?.
                let {
                    parseUnitData( it)?.units
                }?.
                also { units ->
                    resultLambda( units)
                }
                ?: cachedUnits
        }

}
