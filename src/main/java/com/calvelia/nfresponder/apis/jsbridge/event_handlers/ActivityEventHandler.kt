/*
 * Connects JavaScript bridge requests to the hosting MainActivity. It looks up the shared
 * JsPluginRegister from CallbackRegistry and binds request names to callback objects. Those
 * callbacks route into screen navigation, camera capture, panic dialing, incident updates and live
 * video handling. registerCallbacks and unregisterCallbacks must be called as a pair, because the
 * same callback instances are added and removed by name, together with a video state listener and
 * a connectivity listener. Screen changes go through companion helpers that build a fragment for a
 * ScreenNames value, put it on the main content back stack and then run an optional post action.
 * The fragment launcher is reached only through one WeakReference, which every navigation callback
 * shares.
 */
package com.calvelia.nfresponder.apis.jsbridge.event_handlers

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFragment
import com.calvelia.nfresponder.apis.features.updates.ui.UserUpdateFragment
import com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import com.calvelia.nfresponder.apis.jsbridge.plugins.CameraPlugin
import com.calvelia.nfresponder.apis.jsbridge.plugins.JsCallback
import com.calvelia.nfresponder.apis.jsbridge.plugins.JsPluginRegister
import com.calvelia.nfresponder.apis.jsbridge.plugins.NFPlugin
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.communication.ConnectivityStatus
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.model.mission.IncidentStateActions
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.model.pushnotifications.PushIncidentBehaviourRules
import com.calvelia.nfresponder.apis.model.systemstate.AutoOnSceneEngine
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageFrameFragment
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.FragmentLauncher
import com.calvelia.nfresponder.apis.ui.screens.JournalFragment
import com.calvelia.nfresponder.apis.ui.screens.JournalMapFragment
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.ui.screens.ResponderFragment
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import com.calvelia.nfresponder.apis.ui.screens.WebViewFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.camera.CameraDriver
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.json2.JsonParser2
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.phone.PhoneDialer
import app.time2.TimeUtil
import util.lowercaseDefault
import app.incident.ReporterAlert
import places.PlaceAddressUtils
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class ActivityEventHandler(private val activity: MainActivity, fragmentCallback: FragmentLauncher) :
    KoinComponent {
    /**
     * A weak reference, so this handler and its callbacks do not keep the launcher reachable. The
     * same reference object is handed to every callback that builds screens, and from there to the
     * fragments they create.
     */
    private val listenerRef = WeakReference<FragmentLauncher?>(fragmentCallback)
    private val notificationsWrapper: NotificationsWrapper by inject()
    private val connectivityListener: CommunicationMonitor.StatusListener = ConnectivityListener()
    /**
     * One driver instance is used by the capture callback, by onActivityResult and by
     * save/restore. Because of this, a result that arrives after the activity is recreated still
     * reaches the state that was restored into it.
     */
    private val cameraDriver = CameraDriver(activity)
    private val videoStateHandler = ReporterErrorHandler(activity)
    private var jsPluginRegister: JsPluginRegister? = null


    init {
        // Looked up under the "JSPlugin" key, so every holder of that key shares the same register
        // object. Property initializers and init blocks run in declaration order, so this runs
        // before the callback fields below are built.
        jsPluginRegister =
            CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
    }

    private val closeHostingScreenCallback: JsCallback = BackNavigationCallback(activity, listenerRef)
    private val switchToScreenCallback: JsCallback = SwitchScreenCallback(activity, listenerRef)
    /**
     * Only this capture instance is registered, under the "CaptureAction" request name.
     */
    private val captureActionDelegate: JsCallback = CaptureRequestDelegate(activity)
    private val captureRequestDelegate: JsCallback = CaptureRequestDelegate(activity)
    private val incidentStatusCallback: JsCallback = IncidentChangeCallback(activity)
    private val callDispatchCenterCallback: JsCallback = PanicCallback(activity)
    /**
     * One delegate serves both "reportEvent" and "logMessage". It picks its action from the JSON
     * payload's "name" field, not from the request name.
     */
    private val jsEventDelegate: JsCallback = JSEventDelegate(activity, listenerRef)
    private val userMobilityCallback: JsCallback = UserDetailsRefreshCallback(activity)

    fun onActivityResult(
        activity: AppCompatActivity,
        requestCode: Int,
        resultCode: Int,
        intent: Intent
    ): Boolean {
        // Returns the camera driver's answer, so the caller learns whether the camera flow
        // consumed this request code.
        return cameraDriver.handleActivityResult(activity, requestCode, resultCode, intent)
    }

    /**
     * Loads the cameraDriver current state.
     */
    fun onRestoreInstanceState(bundle: Bundle?) {
        // A null bundle is ignored, so a first launch with no saved state leaves the driver at its
        // defaults.
        bundle?.let { cameraDriver.restoreState(it) }
    }

    /**
     * Saves the current state.
     */
    fun onSaveInstanceState(bundle: Bundle?) {
        bundle?.let { cameraDriver.saveState(it) }
    }

    /**
     * Must be balanced by unregisterCallbacks. Removal is keyed by the same name and instance
     * pairs used here.
     */
    fun registerCallbacks() {
        jsPluginRegister?.register("closeHostingScreen", closeHostingScreenCallback)
        jsPluginRegister?.register("switchToScreen", switchToScreenCallback)
        jsPluginRegister?.register("setIncidentUserStatus", incidentStatusCallback)
        jsPluginRegister?.register("callDispatchCenter", callDispatchCenterCallback)
        jsPluginRegister?.register("reportEvent", jsEventDelegate)
        jsPluginRegister?.register("logMessage", jsEventDelegate)
        jsPluginRegister?.register("setUserMobility", userMobilityCallback)
        jsPluginRegister?.register("CaptureAction", captureActionDelegate)
        // Video state changes go to ReporterErrorHandler, which shows or removes the view finder
        // and may show an error dialog.
        VideoStateMachine.registerListener(videoStateHandler)
        CommunicationMonitor.registerStatusListener(connectivityListener)


    }

    fun unregisterCallbacks() {
        // Mirrors registerCallbacks entry for entry, using the same callback instances.
        jsPluginRegister?.unregister("closeHostingScreen", closeHostingScreenCallback)
        jsPluginRegister?.unregister("switchToScreen", switchToScreenCallback)
        jsPluginRegister?.unregister("setIncidentUserStatus", incidentStatusCallback)
        jsPluginRegister?.unregister("callDispatchCenter", callDispatchCenterCallback)
        jsPluginRegister?.unregister("reportEvent", jsEventDelegate)
        jsPluginRegister?.unregister("logMessage", jsEventDelegate)
        jsPluginRegister?.unregister("setUserMobility", userMobilityCallback)
        jsPluginRegister?.unregister("CaptureAction", captureActionDelegate)
        VideoStateMachine.unregisterListener(videoStateHandler)
        CommunicationMonitor.unregisterStatusListener(connectivityListener)
    }

    /**
     * Handles "callDispatchCenter". On the main thread it fetches or creates the panic model and
     * asks it to dial. The call is skipped when getOrCreate yields null.
     */
    private class PanicCallback(val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            JobManager.runMain {
                val shell = PanicModel.getOrCreate(activity)
                shell?.dialIfNeeded(activity)
            }
        }
    }

    /**
     * Handles "setUserMobility" by refreshing user details on the calling thread. Unlike most
     * callbacks here, it does not switch to the main thread first.
     */
    private class UserDetailsRefreshCallback(val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            UserDetailsFetcher().refreshUserDetails(activity)
        }

    }


    /**
     * An inner class, because it drives the outer cameraDriver. The permission requests run in the
     * activity's lifecycle scope on Main, so the work ends if the activity's lifecycle is
     * destroyed.
     */
    private inner class CaptureRequestDelegate(private val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // Permission is treated as granted only when requestPermissions returns 0. The
                // first attempt clears the stored permissions before requesting them. If that is
                // not granted, one plain request follows.
                var hasGranted = PermissionManager.getInstance().removePermissions(
                    buildPermissionList()
                ).requestPermissions(
                    activity,
                    "CaptureRequestDelegate",
                    buildPermissionList()
                ) == 0
                if (!hasGranted) hasGranted = PermissionManager.getInstance().requestPermissions(
                    activity,
                    "CaptureRequestDelegate",
                    buildPermissionList()
                ) == 0
                if (hasGranted) {
                    (requestData[0] as CameraPlugin.CameraParameters).let {
                        cameraDriver.setTargetSize(it.targetWidth, it.targetHeight)
                            .setQuality(
                                it.quality
                            )
                        cameraDriver.setPreviewContainerId(R.id.overlayLayout)
                        // sourceType picks the driver call. 3 shows a preview of urlPath, with
                        // null passed as an empty string. 1 prepares a capture, 0 picks from the
                        // gallery and 9 opens the camera fragment. Any other value, such as 5,
                        // falls back to the change-image dialog.
                        when (it.sourceType) {
                            3 -> cameraDriver.showPreview(
                                activity,
                                it.id,
                                it.urlPath ?: ""
                            )
                            1 -> cameraDriver.prepareCapture(
                                activity,
                                it.id
                            )
                            0 -> cameraDriver.pickFromGallery(
                                activity,
                                it.id
                            )
                            9 -> cameraDriver.openCameraFragment(
                                activity,
                                it.id
                            )
                            else -> cameraDriver.showChangeImageDialog(
                                activity,
                                it.id
                            )
                        }
                    }
                }
            }
        }

        private fun buildPermissionList():
                MutableList<PermissionManager.Permission> {
            val permissionList = mutableListOf(
                PermissionManager.Permission.CAMERA,
            )
            // Storage permission is requested only below API 33 (TIRAMISU). For example, API 32
            // gets [CAMERA, EXTERNAL_STORAGE] and API 33 gets [CAMERA].
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionList.add(
                    PermissionManager.Permission.EXTERNAL_STORAGE
                )
            }
            return permissionList
        }
    }

    /**
     * Handles "closeHostingScreen". With more than one back stack entry it pops the top one.
     * Otherwise it rebuilds the bottom entry's screen as a fresh native fragment.
     */
    private class BackNavigationCallback(
        private val activity: AppCompatActivity,
        private val fragmentCallback: WeakReference<FragmentLauncher?>
    ) :
        JsCallback {

        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            JobManager.runMain {
                // Skips all work once the activity is finishing, so no fragment transaction is
                // started on a closing activity.
                if (!activity.isFinishing) {
                    val fm = activity.supportFragmentManager
                    // For example, with 3 entries one is popped and 2 remain. With 1 entry, the
                    // screen found by that entry's tag is swapped in place.
                    if (fm.backStackEntryCount > 1) fm.popBackStack()
                    else {
                        try {
                            // This cast and getBackStackEntryAt(0) throw when the back stack is
                            // empty or the tagged fragment is not a WebViewFragment. The catch
                            // below then ends the request with no navigation.
                            val webViewFrag =
                                fm.findFragmentByTag(fm.getBackStackEntryAt(0).name) as WebViewFragment
                            webViewFrag.apply {
                                // The fragment's name must match a ScreenNames constant exactly.
                                // An unknown name makes valueOf throw, and that is caught below.
                                val toScreen = ScreenNames.valueOf(name)
                                val args = arguments
                                val fragment = ActivityEventHandler.createFragment(
                                    toScreen,
                                    fragmentCallback as WeakReference<FragmentLauncher>
                                )
                                // The new fragment takes over the old one's arguments and replaces
                                // it in the container without a back stack entry. A ScreenNames
                                // value with no fragment in createFragment leaves the screen
                                // unchanged.
                                fragment?.run {
                                    arguments = args
                                    fm.beginTransaction()
                                        .replace(R.id.mainContentContainer, this, toScreen.name)
                                        .commit()
                                }

                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles "switchToScreen". requestData[0] must be an NFPlugin.SwitchToScreenArguments, and
     * navigation runs on the main thread.
     */
    private class SwitchScreenCallback(
        private val activity: AppCompatActivity,
        private val listenerRef: WeakReference<FragmentLauncher?>
    ) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {

            JobManager.runMain {
                val args = requestData[0] as NFPlugin.SwitchToScreenArguments
                navigateTo(
                    args.toScreen,
                    args.incidentId,
                    args.postAction,
                    activity,
                    listenerRef
                )
            }
        }
    }

    /**
     * Handles "setIncidentUserStatus". requestData[0] is the incident key as a Long.
     * requestData[1] is an optional Int id, so (42L) gives id -1 and (42L, 7) gives 7. A wrong
     * type throws a cast error, which is caught, and then nothing is dispatched.
     */
    private inner class IncidentChangeCallback(private val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            try {
                val incidentPk = requestData[0] as Long
                val incidentId = if (requestData.size >= 2) requestData[1] as Int else -1
                // Only the notification cancel is posted to the main thread. The change event
                // below is dispatched right away on the calling thread, so it can run before the
                // cancel.
                JobManager.runMain {
                    notificationsWrapper.cancelMission(incidentPk)
                }
                IncidentChangeRegistrar.dispatch(
                    IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE,
                    incidentPk,
                    incidentId
                )
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /**
         * Maps a screen to a new fragment tagged with that screen's name and the shared launcher
         * reference. Null and any screen not listed here give null, which callers treat as "no
         * navigation".
         */
        private fun createFragment(
            toScreen: ScreenNames?,
            fragmentCallback: WeakReference<FragmentLauncher>?
        ) =
            when (toScreen) {
                ScreenNames.REPORTER -> ReporterFragment().setCustomArgs(
                    toScreen.name,
                    fragmentCallback
                )
                ScreenNames.MESSAGES -> MessageFrameFragment().setCustomArgs(
                    toScreen.name,
                    fragmentCallback
                )
                ScreenNames.UPDATE -> UserUpdateFragment().setCustomArgs(
                    toScreen.name,
                    fragmentCallback
                )
                ScreenNames.RESPONDER -> ResponderFragment().setCustomArgs(
                    toScreen.name,
                    fragmentCallback
                )

                ScreenNames.INCIDENTS -> JournalFragment()
                    .setCustomArgs(toScreen.name, fragmentCallback)
                ScreenNames.INCIDENTS_MAP -> JournalMapFragment()
                    .setCustomArgs(toScreen.name, fragmentCallback)
                ScreenNames.DASHBOARD -> DashboardV2Fragment().setCustomArgs(
                    toScreen.name,
                    fragmentCallback
                )
                else -> null
            }

        /**
         * Opens a screen from native code or from the bridge. All failures are caught, so a bad
         * request leaves the current screen as it was.
         */
        fun navigateTo(
            toScreen: ScreenNames?,
            incidentId: Long,
            postAction: String?,
            activity: AppCompatActivity,
            fragmentCallback: WeakReference<FragmentLauncher?>,
            isSelfDispatch: Boolean? = false
        ) {
            try {
                if (!activity.isFinishing && toScreen != null) {
                    val fragment = this.createFragment(toScreen, fragmentCallback as WeakReference<FragmentLauncher>)
                    fragment?.run {
                        // Going to DASHBOARD while exactly 2 entries are stacked pops the top
                        // entry instead of adding a new one, and the fragment just built is not
                        // used. For example, [DASHBOARD, RESPONDER] becomes [DASHBOARD].
                        if (toScreen == ScreenNames.DASHBOARD && activity.supportFragmentManager.backStackEntryCount == 2)
                            activity.supportFragmentManager.popBackStack()
                        else {
                            // Only RESPONDER with a positive incident id gets an incident bundle,
                            // built from the stored org and user ids. For id 0 or less, the
                            // fragment keeps whatever createFragment gave it.
                            if (toScreen == ScreenNames.RESPONDER && incidentId > 0) {
                                val configuration = ConfigurationStore.getInstance()
                                val args = IntentHelper.createIncidentBundle(
                                    configuration.orgId,
                                    configuration.userId,
                                    incidentId
                                )
                                // A null isSelfDispatch counts as false, so the flag is added only
                                // when it is explicitly true.
                                if (isSelfDispatch == true) args.putBoolean(
                                    "incidentOpenedBySelfDispatch",
                                    true
                                )
                                this.arguments = args
                            }
                            showScreen(toScreen, activity, fragment)
                            // The post action is delayed by 10 ms, so it runs after the
                            // asynchronous commit in showScreen has had a chance to run.
                            JobManager.postMain({
                                dispatchPostAction(activity, postAction)
                            }, 10)
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        private fun showScreen(toScreen: ScreenNames, activity: AppCompatActivity, fragment: Fragment) {
            val supportFragmentManager = activity.supportFragmentManager
            // A flag of 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE. It pops the named entry and
            // everything above it, so a screen appears on the stack only once. For example,
            // [DASHBOARD, RESPONDER, MESSAGES] going to RESPONDER becomes [DASHBOARD, RESPONDER].
            supportFragmentManager.popBackStack(toScreen.name, 1)
            supportFragmentManager.beginTransaction()
                .add(R.id.mainContentContainer, fragment, toScreen.name)
                .addToBackStack(toScreen.name)
                .commit()
        }

        /**
         * Reads postAction as "action:target", dropping empty pieces. So "tel:12345" and
         * "tel::12345" both give ["tel", "12345"] and dial 12345. A string with no target throws
         * on index 1, which is caught. Any action not starting with "tel", in any case, does
         * nothing.
         */
        private fun dispatchPostAction(activity: Activity, postAction: String?) {
            if (postAction == null) return
            val actions = postAction.split(":").filter { !it.isEmpty() }.toTypedArray();

            try {
                val action = actions[0]
                val uri = actions[1]
                if (action.startsWith("tel", ignoreCase = true)) PhoneDialer.callNumber(activity, uri)

            } catch (e: java.lang.Exception) {

            }
        }
    }


    /**
     * Dispatches bridge events by the JSON "name" field, compared after lowercaseDefault on both
     * sides. A missing name becomes "None", and that, like any unknown name, matches no branch and
     * is ignored.
     */
    inner class JSEventDelegate(
        private val hostingActivity: AppCompatActivity,
        private val listenerRef: WeakReference<FragmentLauncher?>
    ) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            // requestData[0] must be a JsonParser2.
            val json = requestData[0] as JsonParser2
            when (lowercaseDefault(json.getStringOrDefault("name", "None"))) {
                lowercaseDefault("InScreen") -> handleInScreen(
                    json,
                    hostingActivity
                )
                lowercaseDefault("CameraClickedWithData") -> handleCameraClicked(
                    json,
                    hostingActivity
                )
                lowercaseDefault("AutoOnScene") -> handleAutoOnScene(
                    json,
                    hostingActivity
                )
                lowercaseDefault("SelfDispatch") -> handleSelfDispatch(
                    json,
                    hostingActivity
                )
                lowercaseDefault("CancelIncident") -> handleCancelIncident(
                    json
                )
            }
        }

        /**
         * Reads "incidentId" and "type" from the "value" object. A type starting with "toggle" or
         * "start" acts only when the id is positive. Every other case stops the video, so a toggle
         * with id -1 also stops it.
         */
        private fun handleCameraClicked(json: JsonParser2, hostingActivity: AppCompatActivity ) {
            val parse = json.getObjectParser("value")
            val incidentId = parse.getInt("incidentId", -1)
            val action = parse.getString("type")
            val videoController = VideoController()
            when {
                action.startsWith("toggle", ignoreCase = true) && incidentId > 0 -> {
                    // On the toggle path, isInitialising is called first, before toggleVideo runs.
                    videoController.isInitialising(hostingActivity);
                    videoController.toggleVideo(
                        hostingActivity,
                        incidentId.toLong()
                    )
                }
                action.startsWith("start", ignoreCase = true) && incidentId > 0 -> {
                    videoController.startVideo(
                        hostingActivity,
                        incidentId.toLong()
                    )
                }
                else -> {
                    videoController.stopVideo(
                        hostingActivity
                    )
                }
            }
        }

        /**
         * Uses the capitalised "IncidentID" key, unlike the other handlers here. A missing key
         * still dispatches a close event, with incident -1 and id -1.
         */
        private fun handleCancelIncident(json: JsonParser2) {
            val parse = json.getObjectParser("value")
            val incidentId = parse.getLong("IncidentID", -1)
            IncidentChangeRegistrar.dispatch(
                IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE,
                incidentId,
                -1
            )
        }

        private fun handleInScreen(json: JsonParser2, hostingActivity: AppCompatActivity ) {
            val parse = json.getObjectParser("value")
            val screenName = parse.getString("screenName")
            val incidentId = parse.getInt("incidentId", -1)
            // A notification is cancelled only for a screen name starting with "responder", in any
            // case, and a positive incident id.
            if (screenName.startsWith("responder", ignoreCase = true) && incidentId > 0) notificationsWrapper.cancelMission(
                incidentId.toLong()
            )
        }

        /**
         * A missing lat or lon defaults to -1000. The -500 checks reject that default while
         * letting every real coordinate through. For example, lat 51.5 with no lon gives lon
         * -1000, so nothing is tracked.
         */
        private fun handleAutoOnScene(json: JsonParser2, hostingActivity: AppCompatActivity ) {
            val parse = json.getObjectParser("value")
            val incidentId = parse.getInt("incidentId", -1)
            val location = Location("NFGeoGuard")
            location.latitude = parse.getDouble("lat", -1000.0)
            location.longitude = parse.getDouble("lon", -1000.0)
            // The fix is stamped with the current system time, since the payload carries no time.
            location.time = TimeUtil.systemNowMillis()
            if (incidentId > 0 && location.longitude > -500.0 && location.latitude > -500) {
                val engine = AutoOnSceneEngine.getOrCreate(
                    hostingActivity
                )
                engine.trackIncident(incidentId.toLong(), location)
            }
        }

        private fun handleSelfDispatch(json: JsonParser2, hostingActivity: AppCompatActivity) {

            val parse = json.getObjectParser("value")
            val incidentId = parse.getLong("IncidentID", -1)
            // The NO_NOTIFICATION rule for this incident is set before any state is reported or
            // any screen changes.
            if (incidentId > 0) {
                PushIncidentBehaviourRules.instance().setRule(
                    incidentId,
                    PushIncidentBehaviourRules.Rules.NO_NOTIFICATION,
                    true
                );
                launchOnMain {
                    // The state report and the countdown start run on the object returned by
                    // getThreadFor for this incident, not on the main thread. They are posted in
                    // this order, so the report is handed over first.
                    IncidentStateActions.getThreadFor(incidentId).post {
                        IncidentStateActions.reportStateIfNotInFlight(
                            hostingActivity,
                            incidentId, 115
                        )
                        CountDownPanicHandler.onTimeVoidPushStart(hostingActivity, incidentId)
                    }
                    try {
                        notificationsWrapper.cancelMission(incidentId)
                        // Pops REPORTER and everything above it (flag 1 is inclusive). The
                        // RESPONDER screen then opens 200 ms later on the main looper, marked as
                        // self-dispatched so its bundle carries incidentOpenedBySelfDispatch.
                        hostingActivity.supportFragmentManager.popBackStack("REPORTER", 1)
                        val handler = Handler()
                        handler.postDelayed({
                            navigateTo(
                                ScreenNames.RESPONDER, incidentId, null,
                                hostingActivity, listenerRef, true
                            )
                        }, 200);
                    } catch (e: Exception) {

                    }

                }
            }
        }
    }

    /**
     * Reacts to video state changes only while the panic shell reports a routine state. It shows
     * the view finder while video is active. It removes the view finder when video ends, and shows
     * an error dialog after a failure, unless the REPORTER screen is on top and visible.
     */
    private class ReporterErrorHandler(val activity: AppCompatActivity) : VideoStateMachine.VideoStateListener {
        private fun isReporterVisible(activity: FragmentActivity): Boolean {
            var fragment: Fragment? = null
            // Acquire fragment reference
            val fragmentList: MutableList<Fragment> = activity.supportFragmentManager.fragments
            // Walks the fragment list from its end to find the last added fragment, skipping the
            // Glide manager and view finder tags. Only a visible CustomArgsFragment named
            // "REPORTER" counts.
            val iter: kotlin.collections.ListIterator<Fragment> = fragmentList.listIterator((fragmentList.size))
            while (iter.hasPrevious()) {
                val candidate = iter.previous()
                if (candidate.tag != "com.bumptech.glide.manager" && candidate.tag != "ViewFinderFragment") {
                    fragment = candidate
                    break
                }
            }
            if (fragment is CustomArgsFragment)
                return fragment.isVisible && fragment.name == "REPORTER"
            return false
        }

        override fun onStateChanged(state: VideoState) {
            if (PanicShell.getOrCreate(activity).isRoutineState())
                handleVideoState(state, activity);
        }

        private fun handleVideoState(state: VideoState, activity: FragmentActivity) {
            if (isReporterVisible(activity)) return
            val videoController = VideoController()
            // Uses the state machine's own isActive rather than the state passed in to decide
            // whether to show the view finder.
            if (VideoStateMachine.isActive()) {
                videoController.showViewFinder(activity, R.id.overlayLayout)
            } else {
                // Only IDLE, STOPPING_VIDEO and AFTER_ERROR lead to cleanup. Any other inactive
                // state leaves the screen as it is.
                if (state == VideoState.IDLE || state == VideoState.STOPPING_VIDEO || state == VideoState.AFTER_ERROR) {

                    JobManager.runMain {
                        val viewFinderFragment =
                            activity.supportFragmentManager.findFragmentByTag("ViewFinderFragment")
                        if (viewFinderFragment != null) {
                            try {
                                // If the commit throws, for example when it comes after the
                                // activity has saved its state, the error is printed. The error
                                // dialog below can still be shown.
                                activity.supportFragmentManager.beginTransaction().remove(viewFinderFragment).commit()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }

                        }


                        if (state == VideoState.AFTER_ERROR)
                            // With hasNoButton false and no "other" button, the dialog shows the
                            // single yes button with the OK text. The two-button row stays hidden,
                            // and the close button is shown.
                            showReporterAlert(
                                ReporterAlert(
                                    title = R.string.livestreamStoppedErrorTitle,
                                    body = R.string.livestreamStoppedErrorBody,
                                    yes = R.string.ok,
                                    no = R.string.cancel,
                                    icon = R.drawable.ic_livestream_error,
                                    hasNoButton = false,
                                    hasCloseButton = true,
                                    dismissAction = {

                                    },
                                    hasRedTitle = true
                                )
                            );

                    };

                }
            }
        }

        /**
         * Builds a dialog from the reporter_generic_error layout. A body or icon of -1 hides that
         * view, and the flags decide which button layout is used. Every button dismisses the
         * dialog before it runs its optional action.
         */
        fun showReporterAlert(reporterAlert: ReporterAlert) {
            val layoutInflater =
                LayoutInflater.from(activity)
            val view: View =
                layoutInflater.inflate(R.layout.reporter_generic_error, null)
            val builder = AlertDialog.Builder(activity).setView(view)
            val dismissAction = reporterAlert.dismissAction
            val alertDialog = builder.create().apply {
                if (dismissAction != null)
                    setOnDismissListener { dismissAction() }
                // Only an explicit false hides the close control and makes the dialog
                // non-cancelable. A null hasCloseButton behaves like true.
                if (reporterAlert.hasCloseButton == false) setCancelable(false)
                // The window background is made transparent, so only the inflated layout's own
                // background shows.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            view.findViewById<TextView>(R.id.errorTitleTextView)
                .apply { text = PlaceAddressUtils.getHtmlText(view.context, reporterAlert.title) }
            view.findViewById<TextView>(R.id.errorTitleTextView)
                .setTextColor(
                    view.resources.getColor(
                        if (reporterAlert.hasRedTitle == true) R.color.reporterErrorTitleRedTextColor else R.color.reporterErrorTitleRegularTextColor,
                        null
                    )
                )
            if (reporterAlert.body != -1) {
                // extraBody is appended after ": " after formatting, so a '%' in it is never read by
                // String.format. For example, body "Stopped after %d s", extraBody "net" and value 5
                // give "Stopped after 5 s: net".
                val bodyText = PlaceAddressUtils.getHtmlText(
                    view.context,
                    reporterAlert.body
                ).toString()
                // Without a value, the body text is used as it is and not passed through
                // String.format.
                val text = (if (reporterAlert.value == null) bodyText else String.format(
                    bodyText,
                    reporterAlert.value
                )) + (if (reporterAlert.extraBody == null) "" else ": ${reporterAlert.extraBody}")
                view.findViewById<TextView>(R.id.errorBodyTextView)
                    .apply { setText(text) }
            } else view.findViewById<TextView>(R.id.errorBodyTextView)
                .apply { visibility = View.GONE }
            if (reporterAlert.icon != -1) view.findViewById<ImageView>(R.id.errorImageView)
                .apply { setImageResource(reporterAlert.icon) }
            else view.findViewById<ImageView>(R.id.errorImageView).apply {
                visibility = View.GONE
            }
            view.findViewById<View>(R.id.closeViewGroup).setOnClickListener { alertDialog.dismiss() }
            view.findViewById<View>(R.id.closeViewGroup).visibility =
                if (reporterAlert.hasCloseButton == false) View.INVISIBLE else View.VISIBLE
            // Button layouts: hasNoButton false with no other shows only the single yes button.
            // hasNoButton true with no other shows the row with yes and no. With other set, the
            // single yes, the row with no, and the other button are shown, and the row's yes is
            // hidden.
            view.findViewById<TextView>(R.id.yesSingleTextView).visibility =
                if (reporterAlert.hasNoButton == false || reporterAlert.other != null) View.VISIBLE else View.GONE
            view.findViewById<ViewGroup>(R.id.buttonsContainerViewGroup).visibility =
                if (reporterAlert.hasNoButton == false && reporterAlert.other == null) View.GONE else View.VISIBLE
            view.findViewById<TextView>(R.id.yesSingleTextView).run {
                text = PlaceAddressUtils.getHtmlText(view.context, reporterAlert.yes)
                setOnClickListener {
                    alertDialog.dismiss()
                    val yesAction = reporterAlert.yesAction
                    if (yesAction != null) yesAction()
                }
            }
            view.findViewById<TextView>(R.id.noTextView).run {
                text = PlaceAddressUtils.getHtmlText(view.context, reporterAlert.no)
                // The no button is always made visible, but it sits inside the buttons container,
                // so it is hidden whenever that container is GONE.
                visibility = View.VISIBLE
                setOnClickListener {
                    alertDialog.dismiss()
                    val noAction = reporterAlert.noAction
                    if (noAction != null) noAction()
                }
            }
            view.findViewById<TextView>(R.id.yesTextView).run {
                visibility = if (reporterAlert.other == null) View.VISIBLE else View.GONE
                // The separator copies the row yes button's visibility, so it disappears together
                // with that button.
                view.findViewById<View>(R.id.buttonsContainerViewGroupSeparator).visibility =
                    visibility
                text = PlaceAddressUtils.getHtmlText(view.context, reporterAlert.yes)
                setOnClickListener {
                    alertDialog.dismiss()
                    val yesAction = reporterAlert.yesAction
                    if (yesAction != null) yesAction()
                }
            };
            if (reporterAlert.other != null) view.findViewById<TextView>(R.id.otherSingleTextView)
                .run {
                    visibility = View.VISIBLE
                    text = PlaceAddressUtils.getHtmlText(this.context, reporterAlert.other)
                    setOnClickListener {
                        alertDialog.dismiss()
                        val other = reporterAlert.otherAction
                        if (other != null) other()
                    }
                }

            // Shown only after every view and listener is set up. The click handlers capture
            // alertDialog, so each one dismisses this same dialog.
            alertDialog.show()
        }
    };

    private inner class ConnectivityListener : CommunicationMonitor.StatusListener {
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
        }

    }
}
