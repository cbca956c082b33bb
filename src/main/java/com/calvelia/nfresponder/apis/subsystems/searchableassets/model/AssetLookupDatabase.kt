/*
 * Fetches asset types, user policies, user records, asset details and user activity logs from a
 * server API, and sends asset action reports and incident links back to it. The companion keeps
 * one shared instance, and the nested catalog and log store are built on first access. Each
 * AssetLogStore fetch issues a GET, takes the body only if the call succeeded, and parses it with
 * Gson. A parsed result is posted to one or both of the store's LiveData fields, so observers see
 * the latest lookup until clear resets them.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import asset.AssetLocation
import asset.AssetType
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.model.transport.asHttpRc
import com.calvelia.nfresponder.apis.model.transport.takeIfSuccess
import com.calvelia.nfresponder.apis.subsystems.searchableassets.util.SearchInterface
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import app.date.toIsoString
import location.geo.AddressSummary
import app.json2.JsonArrayParser
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import net.buildUrlWithParams
import app.time2.TimeUtil
import java.util.Calendar

class AssetLookupDatabase private constructor(context: Context) {

    /**
     * Keeps the application context, so the shared instance does not hold whichever context the
     * first caller passed.
     */
    private val context: Context = context.applicationContext

    companion object AssetLogStoreFactory {

        private var instance: AssetLookupDatabase? = null

        /**
         * The context is used only when no instance exists yet; later calls return the stored
         * instance whatever context they pass.
         */
        fun getOrCreate(context: Context): AssetLookupDatabase {
            var current = current()
            if (current == null) {
                current = AssetLookupDatabase(context)
                setCurrent(current)
            }
            return current
        }

        fun current(): AssetLookupDatabase? {
            return instance
        }

        /**
         * Replaces the shared instance; later getOrCreate and current calls return this one.
         */
        fun setCurrent(instance: AssetLookupDatabase) {
            AssetLookupDatabase.instance = instance
        }
    }

    val searchInterface: SearchInterface by lazy { SearchInterface(context) }

    val typeCatalog by lazy { AssetTypeCatalog(context) }

    class AssetTypeCatalog(private val context: Context) {

        private fun fetchTypes(): List<AssetType> {
            val urlPath = "Assets/QueryTypes/json/#org/#org"
            val url = buildUrlWithParams(urlPath)

            val response = ApiClient()
                .get(url)
                .asHttpRc()
                .takeIfSuccess()

            return JsonArrayParser(response?.data)
                .parseAll(AssetType::class.java)
        }

        /**
         * Fetched on the first read and then cached for the catalog's lifetime, so whatever the
         * first fetch returned is kept even if it came from a failed call.
         */
        internal val types: List<AssetType> by lazy { fetchTypes() }
    }

    val logStore: AssetLogStore by lazy { AssetLogStore(context) }

    class AssetLogStore(private val context: Context) {

        /**
         * A policy is posted to assetItem and marked loaded only when the response parses to a
         * non-empty array; otherwise a fresh default item is returned and nothing is posted.
         */
        private fun fetchUserPolicy(userId: Long?): AssetLookupUserPolicyItem {
            val urlPath = "User/DynamicQuery/json/#org/#org"
            val url = buildUrlWithParams(
                urlPath,
                "UserId" to userId.toString(),
                "Profile" to "MobileUserPolicy"
            )
            val response = ApiClient()
                .get(url)
                .asHttpRc()
                .takeIfSuccess()

            // A missing body returns early; the body must be a JSON array, since asJsonArray
            // throws on any other JSON shape.
            val userPolicies = JsonParser.parseString(response?.data ?: return AssetLookupUserPolicyItem()).asJsonArray
            // Only the first element is used; any further policies in the array are ignored.
            val userPolicy = userPolicies.firstOrNull()?.let {
                Gson().fromJson(it, AssetLookupUserPolicyItem::class.java)
            }
            if (userPolicy != null) {
                userPolicy.isLoaded = true
                assetItem.postValue(userPolicy)
                return userPolicy
            } else {
                return AssetLookupUserPolicyItem()
            }
        }

        suspend fun getUserPolicy(userId: Long?): AssetLookupUserPolicyItem {
            // Runs the fetch through JMCoroutines.withBlocking, so the caller gets the same
            // result, including the default item when nothing was found.
            return JMCoroutines.withBlocking { fetchUserPolicy(userId) }
        }

        // Fetches the full record of a user found by the search; the found user is posted.
        private fun fetchUser(userId: Long): AssetLookupUserItem? {
            val url = buildUrlWithParams(
                "User/DynamicQuery/json/#org/#org",
                "UserId" to userId.toString()
            )
            val response = ApiClient()
                .get(url)
                .asHttpRc()
                .takeIfSuccess()

            // A missing body or an empty array returns null without posting, so assetItem keeps
            // its previous value.
            val users = JsonParser.parseString(response?.data ?: return null).asJsonArray
            val user = users.firstOrNull()?.let {
                Gson().fromJson(it, AssetLookupUserItem::class.java)
            } ?: return null
            // The item is tagged with its source before it is posted.
            user.assetSource = AssetSource.User
            user.isLoaded = true
            assetItem.postValue(user)
            return user
        }

        suspend fun getUser(userId: Long): AssetLookupUserItem? {
            return JMCoroutines.withBlocking { fetchUser(userId) }
        }

        // Looks up a single asset by its external id, or by its id when no external id is given.
        fun fetchAssetDetails(assetId: Long?, assetExternalId: String?): AssetLookupDetailsItem? {
            Log.d(
                "AssetLookup",
                "6. AssetLookupModel.getAssetDetailsForAssetId(): assetId = $assetId"
            )
            Log.d(
                "AssetLookup",
                "6. AssetLookupModel.getAssetDetailsForAssetId(): assetExternalId = $assetExternalId"
            )
            // When neither id is given, the method returns before any request is made.
            if (assetId == null && assetExternalId == null) {
                return null
            }

            val idQuery = assetExternalId?.let { "AssetExternalId" to it } ?: ("AssetId" to "$assetId")

            // Passed as a parameter, so the builder encodes the id once.
            val url = buildUrlWithParams(
                "Assets/Query/json/#org/#org", idQuery,
                "CalcAssetActions" to "true", "FilterByTypeConfig" to "true", "callSource" to "android"
            )
            val response = ApiClient()
                .get(url)
                .asHttpRc()
                .takeIfSuccess()

            // A failed call, an empty body or an empty Assets list all return null, and in each of
            // these cases neither LiveData changes.
            val responseBody = response?.data ?: return null

            val result = Gson().fromJson(responseBody, AssetByIdPayload::class.java)
                .assets.firstOrNull() ?: return null

            Log.d(
                "AssetLookup",
                "6.1 AssetLookupModel.getAssetDetailsForAssetId(): post asset: ${result.assetId}"
            )
            // The asset goes to assetItem and its actions go to assetActionsLiveData, so one
            // lookup updates both observers.
            assetItem.postValue(result)
            assetActionsLiveData.postValue(result.assetLogActions)
            return result
        }

        // Fetches the user's activity log of the last 14 days.
        fun fetchUserLog(userId: Long): Array<AssetActions.UserLogItem> {
            // Start is local midnight 14 days back: a call at 15:30 on the 20th gives 00:00:00.000
            // on the 6th; the end is the current time.
            val startDate = Calendar.getInstance().run {
                add(Calendar.DAY_OF_YEAR, -14)
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                timeInMillis
            }.toIsoString()
            val endDate = TimeUtil.nowMillis().toIsoString()
            // The query is built by hand, and Limit=100 caps how many entries one call returns.
            val urlPath =
                "User/ActivityLog/json/#org/#org?UserId=" + userId +
                        "&Start=0&Limit=100"

            // The dates are appended to the built URL instead of being passed to the builder as
            // parameters.
            val url = buildUrlWithParams(urlPath) +
                    "&FromDateTime=$startDate&ToDateTime=$endDate"
            val response = ApiClient()
                .get(url)
                .asHttpRc()
                .takeIfSuccess()

            // A failed call returns an empty array and leaves assetActionsLiveData unchanged.
            val responseBody = response?.data ?: return emptyArray()
            val actions =
                Gson().fromJson(responseBody, AssetLogEntriesPayload::class.java).actions
                    .toTypedArray()

            assetActionsLiveData.postValue(actions)
            return actions
        }

        /**
         * Holds the latest user, policy or asset posted by the fetch methods.
         */
        val assetItem = MutableLiveData<AssetLookupItem>()
        /**
         * Holds either an asset's actions or a user's activity log, whichever fetch posted last.
         */
        val assetActionsLiveData = MutableLiveData<Array<out AssetActions>>()

        /**
         * Reports an action taken on the specified asset with details provided by the user.
         */
        fun reportAssetAction(assetData: AssetLookupDetailsItem?,
                              assetLogReportDescriptor: AssetLocation
        ): ApiResponse {
            // A null asset produces an ApiResponse wrapping a NullPointerException, and no request
            // is sent.
            val asset: AssetLookupDetailsItem = assetData
                ?: return ApiResponse(NullPointerException())

            val url = ServerUrlBuilder()
                .buildApiPath("IncidentContactPersons/SetAction/json/#org/#org")
                .toString()

            val jsonBody = JsonBuilder()
                .putNumber("ActionTypeGenericId", 8)
                .putNumber("AssetId", asset.assetId)

            val address = assetLogReportDescriptor.address
            val longitude = address?.longitude
            val latitude = address?.latitude
            // Coordinates and the street summary are sent only when both coordinates are present;
            // Comments is sent in every case.
            if (longitude != null && latitude != null) {
                jsonBody
                    .putNumber("Longtitude", longitude)
                    .putNumber("Latitude", latitude)
                    .putString("Street", AddressSummary(address).describe())
            }
            jsonBody.putString("Comments", assetLogReportDescriptor.description)
            // When a time is given, it is sent as the number of seconds elapsed since that time.
            assetLogReportDescriptor.time?.let {
                jsonBody.putNumber("AgeInSeconds", TimeUtil.elapsedSecondsSince(it.toLong()))
            }

            return ApiClient().post(url, jsonBody.toString(), null, null)
        }

        fun upsertAssetForIncident(
            incidentId: Int,
            assetData: AssetLookupDetailsItem,
        ): ApiResponse {
            val urlPath = "Assets/upsert/json/#org/#org"
            val url = ServerUrlBuilder().buildApiPath(urlPath)

            // The body wraps the asset in an Asset object with a single AssetEntities entry whose
            // EntityID is the incident id, which links the asset to that incident.
            val jsonBody = JsonBuilder()
                .putNumber("UpdatePolicy", 1)
                .putNumber("UpdateEntitiesPolicy", 1)
                .putBuilder(
                    "Asset", JsonBuilder()
                        .putNumber("AssetId", assetData.assetId)
                        .putBuilders(
                            "AssetEntities", JsonBuilder()
                                .putNumber("AssetEntityTypeId", 13)
                                .putNumber("EntityID", incidentId)
                        )
                )
            return ApiClient().post(url.toString(), jsonBody.toString())
        }

        /**
         * Uses setValue, so it must be called on the main thread; a value posted earlier by a
         * fetch may still be delivered after this reset.
         */
        fun clear() {
            assetItem.setValue(null)
            assetActionsLiveData.setValue(null)
        }
    }

    /**
     * Gson maps the response's Assets array here; fetchAssetDetails reads only its first element.
     */
    data class AssetByIdPayload(
        @SerializedName("Assets")
        val assets: List<AssetLookupDetailsItem>
    )

    /**
     * Maps UserActivityLogItems to actions; total is not read anywhere in this class.
     */
    data class AssetLogEntriesPayload(
        @SerializedName("Total")
        val total: Int = 0,

        @SerializedName("UserActivityLogItems")
        val actions: List<AssetActions.UserLogItem>
    )

    /**
     * Not read or written inside this class; it is state other code keeps on the shared instance.
     */
    var selectedAsset: AssetLookupDetailsItem? = null
}
