/*
 * Bridges JavaScript calls from a web page into native actions. execute turns the incoming action
 * string into an NfActions constant and sends the JSON argument array to one handler. Each handler
 * answers through the JsCallback2 with resolve or reject: some answer at once on the calling
 * thread, others later from GlobalScope coroutines, JobManager jobs or main-thread launches.
 * Actions that need the hosting screen go out through the shared "JSPlugin" callback register;
 * barcode, NFC and coordinate requests go to the replaceable directListener, and report events go
 * to both. The companion busyFlags set is shared by all instances and limits video playback to one
 * player at a time.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import androidx.fragment.app.FragmentActivity
import app.jsbridge.JsCallback2
import app.jsbridge.Plugin
import app.json2.JsonArrayParser
import app.json2.JsonBuilder
import app.location3.LocationRequest2
import app.location.api.LocationRepository
import logging.Logger
import app.net.ApiClient
import app.net.FileDownloader
import app.net.ApiResponse
import app.state.GlobalUserState
import app.location4.StatusUpdater

import com.google.gson.Gson
import com.calvelia.nfresponder.apis.jsbridge.plugins.dataclasses.NFPluginParser
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mission.IncidentStateActions
import com.calvelia.nfresponder.apis.model.mission.Query3CachedFetcher
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.ui.buildingblocks.videoplayer.VideoPlayerFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import com.calvelia.nfresponder.apis.utils.legacy.LegacyUtils
import com.calvelia.nfresponder.apis.utils.legacy.VideoJsState
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentSkipListSet

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NFPlugin(activity: Activity) :
    Plugin(activity), KoinComponent {

    companion object{
        private const val LOG_TAG = "NFPlugin"
        /**
         * Process-wide set of busy markers. playVideo adds "VideoPlayer" and continues only when
         * add returns true, so a second request made while a player is showing returns without
         * calling resolve or reject. The marker is removed when the fragment is destroyed.
         */
        val busyFlags = ConcurrentSkipListSet<String>()
    }

    /**
     * Constant names must match the JavaScript action strings exactly, because execute looks them
     * up with valueOf. Renaming a constant changes the bridge protocol.
     */
    enum class NfActions {
        callDispatchCenter,
        closeHostingScreen,
        downloadFile,
        callGenericNativeMenuItem,
        callSync,
        getCommunicationParams,
        getCurrentPosition,
        getInstalledNavApps,
        getLocale,
        getOrgConfig,
        getUserDetails,
        getVideoStatus,
        queryStatusBarSize,
        launchNavApp,
        onEvent,
        reportEvent,
        requestCoordinatesAround,
        reportParam,
        setIncidentUserStatus,
        setUserMobility,
        switchToScreen,
        getObjectFormDetailsAndData,
        associateNewIncidentWithAsset,
        getAssetDataByAssetId,
        getIncidentDataFromApi,
        getGeneralConfigItem,
        playVideo,
        scanBarcode,
        scanNfc,
        playSound,
        logMessage,
        getLocation
    }

    /**
     * Serialised by Gson in getInstalledNavApps, so the property names become the JSON keys the
     * page receives.
     */
    data class NavApp(val appId: String, val appName:  String)

    /**
     * Fetched by the "JSPlugin" key, so every instance dispatches through the same
     * JsPluginRegister. call forwards the raw action string plus any extra arguments.
     */
    val callbackRegister: JsPluginRegister =
        CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister

    /**
     * Hook for actions handled outside this class. The default does nothing, so scanBarcode,
     * scanNfc and requestCoordinatesAround get their answer only from whatever code assigns a
     * listener here.
     */
    var directListener:(action:NfActions, data:NFPluginParser.Data?, callback: JsCallback2)->Unit =
        {_,_,_->

        }

    /**
     * Resolved lazily by Koin on first use, which is in getLocation.
     */
    private val locationApiDataSource: LocationRepository by inject()

    /**
     * Resolved lazily by Koin. It is updated in setIncidentUserStatus after a status report whose
     * result isSuccess.
     */
    private val globalUserState: GlobalUserState by inject()

    /**
     * Single listener shared by every getCurrentPosition call that has to wait for a fix; pending
     * callbacks are queued on it.
     */
    private val locationListener = JsLocationListener()

    private fun doesNotServe(action: NfActions, argsParser: JsonArrayParser){
    }

    /**
     * Maps the page's level string to a native alert. "error" in any letter case becomes
     * NEW_MESSAGE_P1; anything else, including a missing argument, becomes NEW_MESSAGE. For
     * example, "Error" upper-cases to "ERROR" and picks P1. The callback resolves once playAlert
     * returns.
     */
    private fun playSound(callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val highlevel = argsParser.getString(0, "").uppercase(Locale.getDefault())
        val nativeSound = if (highlevel=="ERROR")
            AlertSoundType.NEW_MESSAGE_P1
        else
            AlertSoundType.NEW_MESSAGE

        AlertModel.instance.playAlert(nativeSound)
        callbackContext.resolve()
    }

    private fun logMessage(argsParser: JsonArrayParser){
        val details = argsParser.getJsonObject(0)
        val tag = details.getString("tag")
        val message = details.getString("message")
    }

    /**
     * Reports an incident status on a Default-dispatcher coroutine. Index 0 is the incident id and
     * index 1 the status; both default to 0. A null retcode is checked first and rejects with
     * Reason "Illegal", even when the result isSuccess. When isSuccess holds, the change is
     * broadcast to the register, StatusUpdater and globalUserState, in that order, before
     * resolving with the body. Otherwise the call resolves or rejects according to the response's
     * own isSuccess.
     */
    private fun setIncidentUserStatus(
        ctx: Context, action: String, callbackContext: JsCallback2, argsParser: JsonArrayParser
    ){
        val incidentId = argsParser.getLong(0, 0)
        val nStatus = argsParser.getInt(1, 0)
        GlobalScope.launch(Dispatchers.Default){
            val result = IncidentStateActions.reportStateIfNotInFlight(ctx, incidentId, nStatus)
            var startedNewThread =  result.isSuccess

            val retcode:ApiResponse?= result.retcode

            if(retcode==null)
                callbackContext.reject(JsonBuilder("Reason" to "Illegal").json)
            else if(startedNewThread){
                callbackRegister.call(action, incidentId, nStatus)

                StatusUpdater(ctx).onStatusChanged(incidentId, nStatus)
                globalUserState.updateFromStatus(nStatus, incidentId)
                callbackContext.resolve(retcode.body())
            }
            else if(retcode.isSuccess)
                callbackContext.resolve(retcode.body())
            else
                callbackContext.reject(retcode.body())
        }
    }

    /**
     * Reads timeout (default 5000) and forceCurrent (default true) from the object at index 0. A
     * JobManager job then asks for a location within that timeout. If none comes back, the
     * callback is queued on locationListener and an update is requested, so the answer arrives
     * later. Otherwise the call resolves with the location JSON, flagged with facade.isReady().
     */
    private fun getCurrentPosition(ctx:Context, callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val timeOut:Long = argsParser.getParser(0).getLong("timeout",5000L)
        val forceCurrent = argsParser.getParser(0).getBoolean("forceCurrent", true)
        val facade:LocationRequest2 = LocationRequest2.create(ctx).setForceCurrentLocation(forceCurrent)
        val f = Runnable {
            val location: Location? = facade.getCurrentLocation(timeOut)
            if(location==null) {
                locationListener.setFacade(facade).queue(callbackContext)
                facade.requestUpdate()
            }
            else
                callbackContext.resolve(JsLocationListener.locationToJson(location, facade.isReady()))
        }

        JobManager.submit(f)
    }

    /**
     * Gives the page what it needs to reach the server directly: a Region object with server name,
     * URI scheme and authority, the ApiClient headers, and the server URL. Rejects until the
     * server details carry a URI.
     */
    private fun getCommunicationParameters(callbackContext: JsCallback2){
        val serverDetails = ConfigurationStore.getInstance().getServerDetails()
        val uri: Uri = serverDetails.uri ?: return callbackContext.reject("NO SERVER DETAILS YET")
        val serverName = serverDetails.serverName
        val store = ConfigurationStore.getInstance()
        // HashMap's copy constructor copies the headers, so removing Accept-Encoding leaves
        // ApiClient's own map unchanged.
        val hs = HashMap(ApiClient.headers)
        hs.remove("Accept-Encoding")
        callbackContext.resolve(
            JsonBuilder().putBuilder("Region", JsonBuilder()
                .putString("NameKey", serverName)
                .putString("SchemeKey", uri.scheme)
                .putString("UrlKey", uri.authority)
            )
                .putMap("Header", hs)
                .putString("ApiPath", store.getServerUrl())
                .json)
    }

    /**
     * Resolves with ApiClient's token, or rejects while the token is still empty.
     */
    private fun getAuthToken(callbackContext: JsCallback2){
        val token = ApiClient.authToken
        if(token.isNotEmpty())
            callbackContext.resolve(token)
        else
            callbackContext.reject("NO AUTH TOKEN YET")
    }

    /**
     * Rejects while the stored user details are not valid; otherwise resolves with their JSON
     * form.
     */
    private fun getUserDetails(callbackContext: JsCallback2){
        val userDetails = ConfigurationStore.getInstance().userDetails
        if (userDetails.isValid)
            callbackContext.resolve(userDetails.toJson())
        else
            callbackContext.reject("NO USER DETAILS YET")
    }

    /**
     * Looks up the org config by the integer id at index 0 (default 0). An unknown id resolves
     * with an empty string instead of rejecting.
     */
    private fun getOrgConfig(callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val nConfigId = argsParser.getInt(0, 0)
        val orgConfig = ConfigurationStore.getInstance().orgConfigs[nConfigId] ?: ""
        callbackContext.resolve(orgConfig)
    }

    /**
     * A missing key defaults to "--NONE--", which is then looked up like any other key. An absent
     * or empty value rejects with "Invalid value".
     */
    private fun getGeneralConfigItem(callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val configKey = argsParser.getString(0, "--NONE--")
        val value = ConfigurationStore.getInstance().generalCfg[configKey]?.takeIf { it.isNotEmpty() }
        if (!value.isNullOrEmpty())
            callbackContext.resolve(value)
        else
            callbackContext.reject("Invalid value")
    }

    /**
     * Starts navigation in the chosen app. Index 0 is the NavigationApp name, indices 1 and 2 are
     * latitude and longitude (defaulting to Double.MAX_VALUE), and index 3 is an address. Returns
     * true only on the two reject paths; execute does not use the result.
     */
    private fun launchNavApps(ctx:Context, callbackContext: JsCallback2, argsParser: JsonArrayParser): Boolean {
        val navParamsParser = argsParser
        val sNavAppPackageName: String =
            navParamsParser.getString(0, "")

        if (sNavAppPackageName.isEmpty()) {
            callbackContext.reject("No map app")
            return true
        }

        val navApp = LegacyUtils.NavigationApp.valueOf(sNavAppPackageName)
        val nGpsLat = navParamsParser.getDouble(1, Double.MAX_VALUE)
        val nGpsLon = navParamsParser.getDouble(2, Double.MAX_VALUE)
        val strAddress = navParamsParser.getString(3, "")
        // The address counts only when it is non-empty and the permission profile prefers
        // addresses over coordinates.
        val bHasAddress = strAddress.isNotEmpty()
                && PermissionProfileResolver.preferAddressOverCoordinates()

        // Coordinates outside ±90/±180, including the MAX_VALUE defaults, fall back to the
        // address. Example: lat 91, lon 10 with address "" rejects. Lat 32.1, lon 34.8 with an
        // address but no address preference navigates by coordinates.
        if (abs(nGpsLat) > 90 || abs(nGpsLon) > 180 || bHasAddress) {
            if (strAddress.isEmpty()) {
                callbackContext.reject("No target coordinates")
                return true
            } else {
                LegacyUtils.startNavigationTo(navApp, strAddress, ctx)
                callbackContext.resolve()
            }
        } else {
            LegacyUtils.startNavigation(navApp, nGpsLat, nGpsLon, ctx)
            callbackContext.resolve()
        }
        return false
    }

    /**
     * Adds entries for the two known navigation packages in fixed order when they are installed.
     * It always appends "OTHER" last, so the resolved JSON list is never empty.
     */
    private fun getInstalledNavApps(ctx:Context, callbackContext: JsCallback2) {
        val installedNavApps: MutableList<NavApp> =  mutableListOf()

        if (LegacyUtils.isPackageInstalled("com.google.android.apps.maps", ctx)) {
            installedNavApps.add(
                NavApp("GMAPS", "Google Maps")
            )
        }
        if (LegacyUtils.isPackageInstalled("com.waze", ctx)) {
            installedNavApps.add(
                NavApp("WAZE", "Waze")
            )
        }
        installedNavApps.add(
            NavApp("OTHER", "Other")
        )
        val jsonStr = Gson().toJson(installedNavApps)
        callbackContext.resolve(jsonStr)
    }

    /**
     * Resolves with the app locale tag, the unit system key, and the device's country and
     * language. A JSONException is only printed, so the page may receive a partly filled object.
     */
    private fun getLocale(callbackContext: JsCallback2){
        val locale = JSONObject()
        try {
            locale.put("Locale", Localisation.getLocaleTag())
            locale.put("UnitSystem", Localisation.getUnitSystemKey())
            val obj = JSONObject()
                .put("Country", Locale.getDefault().country)
                .put("Language", Locale.getDefault().language)
            locale.put("DeviceLocale", obj)


        }catch (e:JSONException){
            e.printStackTrace()
        }

        callbackContext.resolve(locale)

    }

    /**
     * Index 0 is the URL and index 1 a suggested file name, cut down to its last path segment. Any
     * exception from parsing or FileDownloader becomes the same "Failed to download" rejection as
     * an empty URL.
     */
    private fun onDownloadFile(ctx:Context, callbackContext: JsCallback2, argsParser:JsonArrayParser) {
        try {
            val url:String = argsParser.getString(0, "")
            val suggestedName:String = toPlainFileName(argsParser.getString(1, ""))

            if (url.isNotEmpty()){
                val murl = Uri.parse(url)
                val uri = FileDownloader.download(ctx, murl, suggestedName)
                callbackContext.resolve(uri.toString())
            } else
                callbackContext.reject("Failed to download")
        } catch (e:Exception) {
            callbackContext.reject("Failed to download")
        }
    }

    /**
     * Drops directory parts: "a/b/report.pdf" becomes "report.pdf", while "." or ".." become an
     * empty name.
     */
    private fun toPlainFileName(name: String): String {
        val baseName = File(name).name
        return if (baseName == "." || baseName == "..") "" else baseName
    }

    /**
     * A valid screen is forwarded to the register together with the parsed arguments, and the
     * callback resolves only after callbackRegister.call returns. An unrecognised name rejects
     * with "No such screen".
     */
    fun switchToScreen(action: String, args: JSONArray, callbackContext:JsCallback2) {
        val screenSwitchData = SwitchToScreenArguments(args)
        val isScreenValid = screenSwitchData.isValid()

        if (isScreenValid) {
            callbackRegister.call(action, screenSwitchData)
        } else {
            callbackContext.reject("No such screen")
        }

        if (isScreenValid) {
            callbackContext.resolve()
        }
    }

    /**
     * Turns the raw argument array into a target screen. Index 0 is the screen name, index 1 an
     * incident id that is read only for the responder screen, and index 2 a post action (default
     * empty).
     */
    class SwitchToScreenArguments(args:JSONArray) {
        val toScreen : ScreenNames?
        var incidentId: Long = -1
        var postAction = ""

        init {
            postAction = args.optString(2,"")
            val screenName = args.optString(0)
            toScreen = if (screenName != null && screenName.isNotEmpty()) {
                // Case-insensitive substring match, checked from top to bottom, so the first hit
                // wins. For example, "IncidentsMap" contains "incidents" and maps to INCIDENTS,
                // not INCIDENTS_MAP, and "responderMap" maps to RESPONDER.
                when {
                    screenName.contains("dashboard", true) -> {
                        ScreenNames.DASHBOARD
                    }
                    screenName.contains("reporter", true) -> {
                        ScreenNames.REPORTER
                    }
                    screenName.contains("messages", true) -> {
                        ScreenNames.MESSAGES
                    }
                    screenName.contains("update", true) -> {
                        ScreenNames.UPDATE
                    }
                    screenName.contains("incidents", true) -> {
                        ScreenNames.INCIDENTS
                    }
                    screenName.contains("responder", true) -> {
                        incidentId = args.optLong(1, -1)
                        ScreenNames.RESPONDER
                    }
                    screenName.contains("map", true) -> {
                        ScreenNames.INCIDENTS_MAP
                    }
                    else -> null
                }
            }
            else
                null
        }

        fun isValid():Boolean {
            return toScreen != null
        }
    }

    /**
     * Sends the first argument object to the register and the same event, parsed as
     * ReportEventData, to directListener. It then resolves whatever either of them does.
     */
    private fun onReportEvent(action:String, parser: JsonArrayParser, enum:NfActions, jsonArray: JSONArray, callbackContext: JsCallback2 ){
        callbackRegister.call(action, parser.getParser(0))
        directListener.invoke(enum, NFPluginParser.parse1st(jsonArray, NFPluginParser.ReportEventData::class.java), callbackContext)
        callbackContext.resolve()
    }

    /**
     * Reads the user's lat/long at indices 0-1, the incident's lat/long at 2-3 and a floor code at
     * 4. Incident coordinates equal to 0.0 and an empty floor code are passed on as null. The
     * snapshot is fetched on a GlobalScope coroutine: the call resolves with the result, or
     * rejects with "Unable to fetch image".
     */
    private fun getLocation(ctx: Context, callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val lat = argsParser.getDouble(0, 0.0)
        val long = argsParser.getDouble(1, 0.0)
        val incidentLat = argsParser.getDouble(2, 0.0)
        val incidentLong = argsParser.getDouble(3, 0.0)
        val floorCode = argsParser.getString(4, "")
        Logger.log("Location requested with lat: $lat, long: $long, incidentLat: $incidentLat, incidentLong: $incidentLong, floor: $floorCode")
        GlobalScope.launch{
            val incidentLatNullable = if (incidentLat == 0.0) null else incidentLat
            val incidentLongNullable = if (incidentLong == 0.0) null else incidentLong
            val floorCodeNullable =  floorCode.ifEmpty { null }
            val result = locationApiDataSource.getLocationSnapShot(lat, long, incidentLatNullable, incidentLongNullable, floorCodeNullable)
            result
                .onSuccess {
                    Logger.log("Location image fetched successfully: $it")
                    callbackContext.resolve(it)
                }.onFailure {
                    callbackContext.reject("Unable to fetch image")
                    return@launch
                }
        }
    }

    /**
     * Answers only from the asset currently held in logStore.assetItem; no lookup by id is made.
     * Resolves with its Gson JSON when it is an AssetLookupDetailsItem whose assetId equals index
     * 0; otherwise rejects with an empty object.
     */
    private fun getAssetDataByAssetId(callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val nAssetId = argsParser.getInt(0, -1)
        val dbRepo = AssetLookupDatabase.getOrCreate(activity).logStore
        val lookupItem2 = dbRepo.assetItem.value

        val lookupItem = lookupItem2 as? AssetLookupDetailsItem
        if (lookupItem != null && lookupItem.assetId == nAssetId.toLong()  ){
            val dataStr = Gson().toJson(lookupItem)
            callbackContext.resolve(JSONObject(dataStr))
        } else
            callbackContext.reject(JSONObject())
    }

    /**
     * Checks the held asset against index 0 and requires a non-negative incident id at index 1. It
     * then runs the upsert on a JobManager job named "associateNewIncidentWithAsset". The job
     * throws on a null or failed result, so the completion lambda gets a Throwable and rejects
     * with its message, or with "N/A" when the message is null.
     */
    private fun associateNewIncidentWithAsset(callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val nAssetId: Int = argsParser.getInt(0, -1)
        val nIncidentId: Int = argsParser.getInt(1, -1)
        val dbRepo = AssetLookupDatabase.getOrCreate(activity).logStore
        val lookupItem2 = dbRepo.assetItem.value
        val lookupItem = lookupItem2 as? AssetLookupDetailsItem
        if ((lookupItem == null) || (lookupItem.assetId != nAssetId.toLong()) || (nIncidentId < 0)
        ) {
            callbackContext.reject(JSONObject())
            return
        }
        JobManager.submit({
            val res = dbRepo.upsertAssetForIncident(nIncidentId, lookupItem)
            if (res == null || !res.isSuccess)
                throw CaughtException(res?.error ?: NullPointerException())
        }, "associateNewIncidentWithAsset") { ex: Throwable? ->
            if(ex!=null) {
                callbackContext.reject(ex.message ?: "N/A")
            } else
                callbackContext.resolve()
        }
    }

    /**
     * Builds the form context from the selected asset: object id, template id (values of 0 or less
     * are sent as 0), a fixed ObjectType of 1, plus locale, server authority, org id, user id and
     * user details. Rejects with "Not ready yet" while no asset is selected.
     */
    private fun getObjectFormDetailsAndData(callbackContext: JsCallback2){
        val lookupItem = AssetLookupDatabase.getOrCreate(activity).selectedAsset ?: return callbackContext.reject("Not ready yet")
        val ii = ConfigurationStore.getInstance()
        val data =  JsonBuilder()
            .putBuilder(
                "ObjectDetails", JsonBuilder()
                    .setInvalidValue(null)
                    .putNumber("ObjectID", lookupItem.assetId)
                    .putNumber("TemplateId", lookupItem.templateId.takeIf { it>0 }?:0)
                    .putNumber("ObjectType", 1)
            ).putBuilder("ObjectData", JsonBuilder()
                .putString("Locale", Localisation.getLocaleTag())
                .putString("Server", ii.getServerDetails().uri?.authority)
                .putString("OrgId", ii.orgId.toString())
                .putString("UserId", ii.userId.toString())
                .putJson("UserDetails", ii.userDetails.toJson())
            )

        callbackContext.resolve(data.json)
    }

    /**
     * Index 0 is the incident id as a string and must parse as a Long. When index 1 is true,
     * getCachedData gets an extra -1L argument. The fetch runs in JMCoroutines.withContext inside
     * a main-thread launch; a null or blank result rejects.
     */
    private fun getIncidentDataFromApi(callbackContext: JsCallback2, argsParser: JSONArray){
        val incidentIdStr = argsParser.optString(0, "")
        val incidentId = incidentIdStr.toLongOrNull() ?: return callbackContext.reject("Incident ID = null")
        val noCache = argsParser.optBoolean(1,false)
        val action: suspend CoroutineScope.() -> Unit = {
            val promise = JMCoroutines.withContext{
                if(noCache)
                    Query3CachedFetcher.instance.getCachedData(incidentId, Query3CachedFetcher.SettingType.RESPONDER, -1L)
                else
                    Query3CachedFetcher.instance.getCachedData(incidentId, Query3CachedFetcher.SettingType.RESPONDER)
            }

            if(promise==null || promise.isBlank())
                callbackContext.reject(promise ?: "")
            else
                callbackContext.resolve(promise)
        }

        launchOnMain(action)
    }

    /**
     * Shows VideoPlayerFragment full screen in overlayLayout, passing the URI from index 0 as
     * "VideoPath". The hosting activity must be a FragmentActivity, or the cast throws. The
     * callback resolves only when the fragment is destroyed, which also clears the busy flag and
     * hides the overlay. The observer is attached before the transaction runs, so that event
     * cannot be missed.
     */
    private fun playVideo(callbackContext: JsCallback2, argsParser: JsonArrayParser){
        val sUri = argsParser.getString(0, "")
        if(sUri.isNotEmpty() && busyFlags.add("VideoPlayer")){
            val videoPlayerFragment = VideoPlayerFragment()

            videoPlayerFragment.lifecycle.addObserver(object : LifecycleObserver{
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroyed(){
                    callbackContext.resolve()
                    busyFlags.remove("VideoPlayer")
                    activity.findViewById<View>(R.id.overlayLayout).visibility = View.GONE
                }
            })
            launchOnMain{

                videoPlayerFragment.apply {
                    arguments = Bundle()
                    arguments?.putString("VideoPath", sUri)
                }

                activity
                    .findViewById<View>(R.id.overlayLayout).visibility = View.VISIBLE

                (activity as FragmentActivity).supportFragmentManager
                    .beginTransaction()
                    .add(R.id.overlayLayout, videoPlayerFragment, "FULL_SCREEN_VIDEO")
                    .addToBackStack("FULL_SCREEN_VIDEO")
                    .commit()

            }
        }
    }

    /**
     * Returns false only for action names not in NfActions, leaving them unhandled for the bridge.
     * Every known name returns true, even when its handler rejects or answers later.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: JsCallback2): Boolean {
        val argParser = JsonArrayParser(args)

        // valueOf throws IllegalArgumentException for an unknown name; the catch turns that into
        // false.
        val actionEnumCandidate = try{ NfActions.valueOf(action)}catch (e:Exception){ return false }

        when(actionEnumCandidate){
            NfActions.logMessage->logMessage(argParser)
            NfActions.playSound->playSound(callbackContext, argParser)
            NfActions.onEvent->doesNotServe(actionEnumCandidate, argParser)
            NfActions.closeHostingScreen->{
                callbackRegister.call(action)
                callbackContext.resolve()
            }
            NfActions.callDispatchCenter->{
                callbackRegister.call(action)
                callbackContext.resolve()
            }
            NfActions.switchToScreen->switchToScreen(action, args, callbackContext)
            NfActions.setUserMobility->{
                // The mobility value comes from index 0, or -1 when it is absent.
                callbackRegister.call(action, argParser.getLong(0, -1))
                callbackContext.resolve()
            }
            NfActions.getInstalledNavApps->getInstalledNavApps(activity, callbackContext)
            NfActions.launchNavApp->launchNavApps(activity, callbackContext, argParser)
            NfActions.setIncidentUserStatus->setIncidentUserStatus(activity, action, callbackContext, argParser)
            // Always rejects, so sync is not available over the bridge.
            NfActions.callSync->callbackContext.reject("SYNC?! Somebody uttered a 4 letter word...Sync!")
            NfActions.callGenericNativeMenuItem->{
                callbackRegister.call(action, argParser.getString(0,""))
                callbackContext.resolve()
            }
            // Acknowledged with no further effect.
            NfActions.reportParam->callbackContext.resolve()
            NfActions.reportEvent->onReportEvent(action, argParser, actionEnumCandidate, args, callbackContext)
            NfActions.requestCoordinatesAround->directListener.invoke(actionEnumCandidate, NFPluginParser.parse1st(args, NFPluginParser.LatLong::class.java), callbackContext)
            // Reads the video state machine's current state synchronously and converts it to the
            // form JavaScript expects.
            NfActions.getVideoStatus->callbackContext.resolve(VideoJsState.toJsInterpretation(VideoStateMachine.getMachine().getState()))
            // Always reports 0.
            NfActions.queryStatusBarSize->callbackContext.resolve(0)
            NfActions.downloadFile->onDownloadFile(activity, callbackContext, argParser)
            NfActions.getLocation->getLocation(activity, callbackContext, argParser)
            NfActions.getUserDetails->getUserDetails(callbackContext)
            NfActions.getCommunicationParams->getCommunicationParameters(callbackContext)
            NfActions.getLocale->getLocale(callbackContext)
            NfActions.getCurrentPosition->getCurrentPosition(activity, callbackContext, argParser)
            NfActions.getOrgConfig->getOrgConfig(callbackContext, argParser)
            NfActions.getObjectFormDetailsAndData->getObjectFormDetailsAndData(callbackContext)
            NfActions.getAssetDataByAssetId->getAssetDataByAssetId(callbackContext, argParser)
            NfActions.associateNewIncidentWithAsset->associateNewIncidentWithAsset(callbackContext, argParser)
            NfActions.getIncidentDataFromApi->getIncidentDataFromApi(callbackContext, args)
            NfActions.getGeneralConfigItem->getGeneralConfigItem(callbackContext,argParser)
            NfActions.playVideo->playVideo(callbackContext, argParser)
            NfActions.scanBarcode->directListener.invoke(actionEnumCandidate, NFPluginParser.parse1st(args, NFPluginParser.BarcodeFormats::class.java), callbackContext)
            NfActions.scanNfc->directListener.invoke(actionEnumCandidate, null, callbackContext)
        }

        return true
    }
}
