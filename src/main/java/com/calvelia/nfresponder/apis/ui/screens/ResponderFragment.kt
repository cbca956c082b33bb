/*
 * Hosts the responder's incident page in a web view and connects it to native features.
 * onViewReady reads the incident, org and user ids from the arguments, starts a background
 * incident fetch, optionally adds a draggable floating push-to-talk button, and loads the local
 * index page with query parameters that include a JSON "configs" object built from org
 * configuration and permissions. Native events such as incident changes, video state and countdown
 * ticks are pushed into the page through invokeJs, while the page's NF plugin calls come back
 * through nfPluginHandler for barcode and NFC scans and for form-lock timers. Lock release runs as
 * unique WorkManager work named "release-lock", and a timed release stores a "has-timeout" flag
 * that onStart uses to redirect to the dashboard.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import animation.animateThen
import barcode.BarcodeScanner
import app.camera.util.clearCache
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.secure.storage.PrefsStore
import app.time2.TimeUtil
import util.isNotNullOrEmpty
import app.dimens.DpConverter
import geometry.distance
import zs.MetaDataReader
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.common.registerNotExportedReceiver
import app.jsbridge.JsCallback2
import com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import com.calvelia.nfresponder.apis.jsbridge.plugins.NFPlugin
import com.calvelia.nfresponder.apis.jsbridge.plugins.dataclasses.NFPluginParser
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.GeneralData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.model.mission.Query3CachedFetcher
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushSupport
import com.calvelia.nfresponder.apis.model.systemstate.AutoOnSceneEngine
import com.calvelia.nfresponder.apis.ui.arguments.ScreenArguments
import com.calvelia.nfresponder.apis.ui.buildingblocks.nfc.NfcReader
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.legacy.VideoJsState
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ResponderFragment : WebViewFragment() {

    /**
     * Key reported by the page's "LockAcquire" event; while it is null or empty,
     * scheduleLockRelease enqueues nothing and returns null.
     */
    private var lockKey: String? = null
    private var floatingPttButton: ImageButton? = null

    /**
     * Push data passed in the arguments under "PnData"; only its updateType is read, to choose the
     * "chat" start tab for flash updates.
     */
    private var dateTime: PNData? = null
    private val indexUrl: String by lazy { assetUrl("responder/main/html/index.html") }
    private val incidentListener = IncidentChangeListener()
    private val videoListener = VideoStateObserver()
    private val panicHandler: CountDownPanicHandler by lazy { CountDownPanicHandler.instance }
    /**
     * Key returned by the panic handler's subscribe; it is passed back into each later subscribe
     * call and used to unsubscribe in onPause and onDestroyView.
     */
    private var countdownHandlerKey: String = ""

    /**
     * Stays -1 when the arguments carry no "IncidentIdExtra"; that value is still sent to the page
     * and used for fetches as is.
     */
    private var incidentId: Long = -1

    private val resultHandler: BarcodeScanner by lazy { BarcodeScanner() }
    private val nfcHelper: NfcReader by lazy { NfcReader() }

    /**
     * Read from the arguments in onViewReady, where a missing key gives 0; values of zero or below
     * fall back to the ConfigurationStore ids when the URL is built.
     */
    private var userId: Long = -1
    private var orgId: Long = -1
    private val permissionResolver: PermissionProfileResolver by lazy { PermissionProfileResolver() }

    /**
     * Largest drift, in pixels, between the press and release positions for a touch on the PTT
     * button to count as a tap: 50 dp converted for the activity, or 20 px if no activity is
     * attached when first read.
     */
    private val touchThresholdPx: Int by lazy {
        activity?.let { DpConverter.dpToPx(it, 50) } ?: 20
    }

    /**
     * Holds the incident-fetch job started in onViewReady so cancelJob can stop it; because the
     * reference is weak it may already be cleared, in which case nothing is cancelled.
     */
    private var jobRef: WeakReference<Job> = WeakReference(null)

    /**
     * Set by the photo-select broadcast and before barcode or NFC scans, so the single ON_RESUME
     * refresh after returning from those screens is skipped; onRefresh clears it with
     * compareAndSet.
     */
    private val skipRefreshFlag = AtomicBoolean(false)
    /**
     * Set once the timed redirect fires; afterwards onDestroyView schedules no further release and
     * onStart goes straight to the dashboard.
     */
    private val navigatingToDashboard = AtomicBoolean(false)

    /**
     * Runs releaseRunnable after the "StartTimer" delay; the pending callback is removed on
     * "CancelTimer" and in onDestroyView.
     */
    private val handler = Handler()
    /**
     * Time of the last onSaveInstanceState, read back in onCreateView; it stays -1 on a fresh
     * start, which keeps onStart from acting on a stored has-timeout flag.
     */
    private var savedTimestamp = -1L
    /**
     * Guards against registering the receiver twice in onStart and against unregistering a
     * receiver that was never registered in onDestroy.
     */
    private var photoReceiverRegistered = false

    private val releaseRunnable = Runnable { navigateToDashboard() }

    /**
     * Any "SELECT_PHOTO_ACTION" broadcast only marks the next resume refresh to be skipped; the
     * intent's content is ignored.
     */
    private val selectPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            skipRefreshFlag.set(true)
        }
    }

    /**
     * Cancels the fetch job only if it is still referenced and active; any exception from the
     * cancel is swallowed.
     */
    private fun cancelJob() {
        try {
            jobRef.get()?.takeIf { it.isActive }?.cancel()
        } catch (_: Exception) {
        }
    }

    override fun isBackPressedSupport(): Boolean = true

    /**
     * Forwards activity results to the barcode scanner so a scan that is waiting on an activity
     * result can complete.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultHandler.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always reports the press as handled. With no child fragments this fragment pops itself; with
     * a visible camera child it pops the camera, restores portrait, hides the action bar and
     * publishes Uri.EMPTY under "cameraResults". Other children get no action.
     */
    override fun onBackPressed(): Boolean {
        if (childFragmentManager.fragments.isEmpty()) {
            parentFragmentManager.popBackStackImmediate()
        } else {
            val cameraFragment =
                childFragmentManager.findFragmentByTag("cameraFragment")

            if (cameraFragment?.isVisible == true) {
                childFragmentManager.popBackStackImmediate()
                requireActivity().requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                (activity as AppCompatActivity).supportActionBar?.hide()
                requireActivity().supportFragmentManager.setFragmentResult(
                    "cameraResults",
                    bundleOf("cameraResultUri" to Uri.EMPTY)
                )
            }
        }

        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val result =  super.onCreateView(inflater, container, savedInstanceState)

        IncidentChangeRegistrar.register(incidentListener)

        // Routes the page's NF plugin actions to nfPluginHandler; if the session has no such
        // plugin, no handler is attached.
        val nfPlugin = browserSession?.getPlugin("NF") as? NFPlugin
        nfPlugin?.directListener = ::nfPluginHandler

        savedTimestamp = savedInstanceState?.getLong("timestamp", -1L) ?: -1L

        return result
    }

    /**
     * Unregisters the receiver registered in onStart. Cache-clearing failures are logged to
     * Crashlytics instead of thrown, so super.onDestroy still runs.
     */
    override fun onDestroy() {
        if (photoReceiverRegistered) {
            photoReceiverRegistered = false
            requireContext().unregisterReceiver(selectPhotoReceiver)
        }
        try {
            clearCache(requireContext())
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().log("Error: legacy ResponderFragment.onDestroy(): ${t.message}")
            t.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        handler.removeCallbacks(releaseRunnable)
        cancelJob()

        IncidentChangeRegistrar.unregister(incidentListener)
        CountDownPanicHandler.instance.unsubscribe(countdownHandlerKey)

        // Clears the stored timeout flag so a later instance does not redirect because of this
        // one.
        PrefsStore(requireContext(), "ResponderFragment").put("has-timeout", false)

        // When the view goes away without a timed redirect, a release without has-timeout is
        // scheduled; it only happens if a lock key was reported.
        if (!navigatingToDashboard.get()) {
            scheduleLockRelease("View destroy")
        }
    }

    /**
     * Once the page has loaded, PTT visibility is evaluated and countdown ticks start being
     * forwarded to the page through onCountdownTick.
     */
    override fun finishedLoadingUrl(url: String) {
        super.finishedLoadingUrl(url)
        pttLogic.handlePttButton(incidentId)
        countdownHandlerKey = registerForTicks()
    }

    /**
     * The keyboard going up hides the PTT button; going down shows it again only if it was last
     * found available.
     */
    override fun onKeyboardChange(isUp: Boolean) {
        pttLogic.inhibit(isUp)
    }

    /**
     * Mirrors onResume, so incident, video and countdown events reach the page only while the
     * fragment is resumed.
     */
    override fun onPause() {
        super.onPause()

        IncidentChangeRegistrar.unregister(incidentListener)
        VideoStateMachine.unregisterListener(videoListener)
        panicHandler.unsubscribe(countdownHandlerKey)
    }

    override fun onResume() {
        super.onResume()
        IncidentChangeRegistrar.register(incidentListener)
        VideoStateMachine.registerListener(videoListener)
        countdownHandlerKey = registerForTicks()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("timestamp", System.currentTimeMillis())
    }

    override fun onStart() {
        super.onStart()

        val prefsStore = PrefsStore(requireContext(), "ResponderFragment")

        // Redirects when a timed redirect is already under way, or when the release worker stored
        // has-timeout and this instance was rebuilt from saved state. For example, if the worker
        // succeeds while the app is in the background and the activity is recreated,
        // savedTimestamp is positive and the dashboard opens. Otherwise the photo receiver is
        // registered once.
        if (navigatingToDashboard.get() || (prefsStore.getBoolean("has-timeout", false) && savedTimestamp > 0)) {
            prefsStore.put("has-timeout", false)
            navigateToScreen(ScreenNames.DASHBOARD)
        } else if (!photoReceiverRegistered) {
            photoReceiverRegistered = true
            requireContext().registerNotExportedReceiver(
                selectPhotoReceiver,
                IntentFilter("SELECT_PHOTO_ACTION")
            )
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val autoDetectStatusManager =
            AutoOnSceneEngine.getOrCreate(requireContext())
        autoDetectStatusManager.setResponderFragment(this)
    }

    /**
     * Ticks are subscribed here, in onResume and after the page loads, each call passing the
     * current key.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        countdownHandlerKey = registerForTicks()
    }

    /**
     * Builds the page URL and the native overlay. The fetch job, org flags, optional PTT button
     * and configs JSON are all prepared before loadUrl, which is the last step.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewReady(fragmentView: View) {
        val context = requireActivity()
        val arguments = arguments ?: Bundle()

        incidentId = arguments.getLong("IncidentIdExtra", -1L)
        orgId = arguments.getLong("OrgIdExtra")
        userId = arguments.getLong("UserIdExtra")

        dateTime = arguments.getBundle("PnData")?.let { bundle ->
            PNData(PushSupport.fromBundle(bundle)).fromBundle(bundle)
        }

        // Any fetch left from an earlier view is cancelled before a new one starts.
        cancelJob()
        val job = JMCoroutines.launch {
            // The first attempt forces a refresh; stop fetching once a valid result arrived
            fun fetchMission(attempt: Int) =
                Query3CachedFetcher.instance
                    .fetchIncident(incidentId, Query3CachedFetcher.SettingType.RESPONDER, attempt == 1)

            // Trace: attempt 1 invalid continues, attempt 2 valid sets fetched, and attempt 3
            // makes no call. The result is discarded here; checkPttVisibility later queries the
            // same fetcher without forcing.
            var fetched = false
            for (attempt in 1..3) {
                if (!fetched) {
                    val result = fetchMission(attempt)
                    if (result?.isValid() != true) {
                        continue
                    }
                }
                fetched = true
            }
        }
        this.jobRef = WeakReference(job)

        val serverConfig = ConfigurationStore.getInstance()
        val orgConfig = serverConfig.orgConfigs
        // Org flags count as on when their value contains "1"; a missing value counts as off.
        var isFlagSet = orgConfig.get(237)
            ?.contains("1") == true
        val isFromLockFeatureOn =
            orgConfig.get(275)?.contains("1") == true
        // A missing value gives 0 minutes for the page's timeout setting, whereas "StartTimer"
        // falls back to 60.
        val lockTimeoutDuration =
            orgConfig.get(274)
                ?.toLong() ?: 0
        val checkAutoBackAfterDone =
            orgConfig[243]
                ?.contains("1") == true
        // The argument org id wins when positive; otherwise the configured org is used.
        val org = if (orgId > 0) orgId else serverConfig.orgId

        val builder = Uri.Builder()
        builder.encodedPath(indexUrl)
        // The button is only created when PTT is permitted, and it starts hidden until
        // handlePttButton decides its visibility.
        if (pttLogic.isPttAllowed()) {
            val floatingPttButtonLayout = View.inflate(
                context,
                R.layout.floating_ptt_mic_layout, null
            )
            val webViewOverlay =
                fragmentView.findViewById<FrameLayout>(R.id.webViewFragmentOverlay)
            webViewOverlay.addView(floatingPttButtonLayout)
            floatingPttButton = floatingPttButtonLayout.findViewById(R.id.responderFloatingPttButton)
            floatingPttButton?.visibility = View.GONE

            // Press time and position, shared by the listener's calls across the events of one
            // gesture.
            var tapTime: Long = 0
            var tapPoint: PointF = PointF(-1f, -1f)

            floatingPttButton?.setOnTouchListener { view, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        tapTime = TimeUtil.systemNowMillis()
                        tapPoint = PointF(view.x, view.y)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // motionEvent.x is relative to the button, so this centres the button
                        // under the finger, clamped inside the fragment. Example: x=100, width 60,
                        // finger at 40 gives 100+40-30=110.
                        view.x = (view.x + motionEvent.x - (view.width / 2f)).coerceIn(
                            0f,
                            fragmentView.width.toFloat() - view.width
                        )
                        view.y = (view.y + motionEvent.y - (view.height / 2f)).coerceIn(
                            0f,
                            fragmentView.height.toFloat() - view.height
                        )
                    }

                    // A tap is a release within 1000 ms where the button moved less than
                    // touchThresholdPx from the press position; drags and long presses do not open
                    // PTT.
                    MotionEvent.ACTION_UP -> {
                        val distance = PointF(view.x, view.y).distance(tapPoint)
                        if (TimeUtil.elapsedSince(tapTime) < 1000 && distance < touchThresholdPx) {
                            openPttScreen()
                        }
                    }
                }

                // Returns false so the button's own touch handling still runs.
                return@setOnTouchListener false
            }
        }

        // Settings handed to the page as one JSON string in the "configs" query parameter.
        val configsJson = JsonBuilder()
            .putBoolean(
                "incidentOpenedBySelfDispatch",
                arguments.getBoolean("incidentOpenedBySelfDispatch", false)
            )
            .putBoolean("isReporterPermission", permissionResolver.isRegularReport)
            .putBoolean("isSupervisorPermission", permissionResolver.isSupervisor)
            .putBoolean("isResponderPermission", permissionResolver.isResponder)
            .putBoolean(
                "isDisplayVideoButton",
                orgConfig.flagCheck(78)
            )
            .putString(
                "enableVideoStreaming",
                serverConfig.orgConfigs[98]
            )
            .putNumber(
                "videoStreamingState",
                VideoJsState.toJsInterpretation(VideoStateMachine.getMachine().getState())
            )
            .putString(
                "allowToEditForms",
                orgConfig[95]
            )
            .putBoolean(
                "isAccessToClosedIncidentsPermission",
                permissionResolver.canViewTabsForClosedIncidents()
            )
            .putBoolean(
                "isAllowCancelIncidentFromMobilePermission",
                permissionResolver.isAllowCancelIncidentFromMobilePermission()
            )
            .putBoolean(
                "isAllowResponderEditFormIncidentsInAllDoneStatePermission",
                permissionResolver.isAllowResponderEditFormIncidentsInAllDoneStatePermission()
            )
            .putNumber(
                "responderDefaultTabWhenOnScene",
                PermissionProfileResolver.tabToJumpToWhenOnScene()
            )
            .putBoolean(
                "isAllowAccessToIncidentLogPermission",
                permissionResolver.isAllowAccessToIncidentLog()
            )
            .putString(
                "startTab",
                when (dateTime?.updateType) {
                    // Flash updates open on the chat tab; every other update type, or no push
                    // data, sends an empty string.
                    PNData.UpdateType.FLASH_UPDATE -> "chat"
                    else -> ""
                }
            )
            .putNumber(
                "responderDefaultTabWhenAcknowledge",
                PermissionProfileResolver.tabToJumpToWhenAcknowledge()
            )
            .putNumber(
                "mapsProvider",
                2
            )
            .putBoolean("isShowAssignedId", isFlagSet)
            .putBoolean("isFromLockEnabled", isFromLockFeatureOn)
            .putNumber("formLockTimeoutInMin", lockTimeoutDuration)
            .putBoolean(
                "isAutoBackOnDoneStatus",
                checkAutoBackAfterDone
            )
            .putString("orgId", org.toString())

        // The user id falls back to the configured one when the argument is zero or missing.
        builder.appendQueryParameter("userId", (if (userId > 0) userId else serverConfig.userId).toString())
        builder.appendQueryParameter("orgId", org.toString())
        builder.appendQueryParameter("app_locale", Localisation.getLocaleTag())
        builder.appendQueryParameter("incidentId", "$incidentId")

        // The same incident id is sent under a second name; both carry -1 when none was given.
        builder.appendQueryParameter("MissionIdExtra", incidentId.toString())

        builder.appendQueryParameter("unitSystem", Localisation.getUnitSystemKey())
        builder.appendQueryParameter("server", serverConfig.getServerAuthority())
        // The "region" parameter carries the configured live-chat URL value.
        builder.appendQueryParameter(
            "region",
            serverConfig.generalCfg[GeneralData.Keys.LIVE_CHAT_URL]
        )
        builder.appendQueryParameter("configs", configsJson.toString())

        loadUrl(builder.build().toString())
    }

    override fun onRefresh(reason: RefreshReason, updateHint: RefreshHint?) {
        // Flash updates do not refresh the incident page.
        if (updateHint is UpdateTypeHint && updateHint.updateType == PNData.UpdateType.FLASH_UPDATE) return

        // compareAndSet consumes the flag, so only the first ON_RESUME after a scan or photo pick
        // is skipped; other reasons leave the flag set.
        if (reason == RefreshReason.ON_RESUME && skipRefreshFlag.compareAndSet(true, false)) {
            return
        }

        // The page reloads the incident; a null reason is sent as "---". PTT visibility is then
        // evaluated again.
        invokeJs("RefreshIncident", JsonBuilder().putString("reason", reason?.name ?: "---").json)

        pttLogic.handlePttButton(incidentId)
    }

    override fun willReceiveEvent(eventKind: EventKinds, extraData: Any?): Boolean {
        val pnData = extraData as? PNData ?: return false
        // Only a flash update for this incident is claimed, switching the page to the Chats tab;
        // any other data, or data that is not a PNData, returns false. eventKind is not consulted.
        return if (pnData.missionId == incidentId && pnData.updateType == PNData.UpdateType.FLASH_UPDATE) {
            invokeJs(
                "SwitchToTab",
                JsonBuilder().putString("tabId", "Chats").json
            )
            true
        } else {
            false
        }
    }

    private val pttLogic = PttButtonShowLogic()

    /**
     * available holds the last computed result and inhibited the keyboard state; the button is
     * shown only when available is true and inhibited is false.
     */
    private inner class PttButtonShowLogic {
        var available: Boolean = false
        var inhibited: Boolean = false
            private set

        fun handlePttButton(incidentId: Long, statusId: Int? = null) {
            fun checkPttVisibility(incidentId: Long, statusId: Int?): Boolean? {
                fun supervisorAlwaysAllowed() = true

                // Checks run in order: permission, then a cached fetch without forcing a refresh;
                // either failing returns false.
                if (!permissionResolver.isAllowedToUsePtt()) return false
                val mission = Query3CachedFetcher.instance
                    .fetchIncident(incidentId, Query3CachedFetcher.SettingType.RESPONDER, false)
                    ?: return false
                // An explicit statusId wins; otherwise this user's status in the mission is used,
                // which may be null.
                val status = statusId ?: mission.findUser(userId)?.userStatus
                val pttStatuses = setOf(115, 110, 111, 120, 121, 200, 201)

                fun hasPttStatus() = status in pttStatuses

                // Invalid or finished missions are always hidden. Supervisors get true for any
                // valid open mission, because supervisorAlwaysAllowed returns true; everyone else
                // needs a status in pttStatuses.
                return when {
                    !mission.isValid() -> false
                    mission.isFinished() -> false
                    permissionResolver.isSupervisor && supervisorAlwaysAllowed() -> true
                    permissionResolver.isSupervisor && mission.responders().isNotNullOrEmpty() -> true
                    hasPttStatus() -> true
                    else -> false
                }
            }

            // Runs on the main thread; the visibility check runs on Dispatchers.Default and its
            // result is applied back on main. It returns early if the fragment has no activity.
            launchOnMain {
                val context = activity ?: return@launchOnMain
                val metaData = MetaDataReader(context)
                // The app metadata flag hides the button outright, without running the check.
                if (metaData.getBooleanMetaData("conceal_ptt_incident")) {
                    floatingPttButton?.visibility = View.GONE
                    return@launchOnMain
                }
                // A null result returns before anything changes, leaving available and the button
                // as they were.
                available = withContext(Dispatchers.Default) {
                    checkPttVisibility(incidentId, statusId)
                } ?: return@launchOnMain
                // The fade sets the final visibility when it ends; visibility is also set
                // immediately so the button is correct even before the animation completes.
                animatePtt(available && !inhibited)
                floatingPttButton?.visibility =
                    if (available && !inhibited) View.VISIBLE else View.GONE
            }
        }

        fun isPttAllowed() = permissionResolver.isAllowedToUsePtt()

        // Stores the keyboard state and fades the button to match; visibility is not changed
        // directly here.
        fun inhibit(inhibit: Boolean) {
            inhibited = inhibit
            animatePtt(available && !inhibit)
        }

        // Fades from the button's current alpha to 1 or 0, then sets visibility once the fade
        // ends; with no button, the start alpha is 0.
        private fun animatePtt(show: Boolean) {
            val (targetAlpha, targetVisibility) =
                if (show) Pair(1f, View.VISIBLE) else Pair(0f, View.GONE)

            val animation = AlphaAnimation(floatingPttButton?.alpha ?: 0f, targetAlpha)
            animation.animateThen(floatingPttButton) { view ->
                view.visibility = targetVisibility
            }
        }
    }

    /**
     * Posts the stored lock data to the release endpoint. A non-success HTTP response asks
     * WorkManager to retry, an IOException ends the work as failed, and success stores has-timeout
     * when the request carried it.
     */
    class ReleaseFromLockWorker(private val appContext: Context, workerParams: WorkerParameters) :
        CoroutineWorker(appContext, workerParams) {
        /**
         * Built on first use. The base URL gets a trailing slash because Retrofit requires its
         * base URL to end in '/'; Gson is lenient when reading responses.
         */
        private val api: ReleaseLockApi by lazy {
            Retrofit.Builder()
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .setLenient()
                            .create()
                    )
                )
                .baseUrl("${ServerUrlBuilder().buildEncodedPath()}/")
                .build()
                .create(ReleaseLockApi::class.java)
        }

        override suspend fun doWork(): Result {
            // "lock-data" is the JSON written by scheduleLockRelease with the shared Gson.
            val data: ReleaseLockData =
                gson.fromJson(
                    inputData.getString("lock-data"),
                    ReleaseLockData::class.java
                )

            return try {
                val authHeader = ApiClient.authorizationHeader()
                val org = ConfigurationStore.getInstance().orgId
                val response = api.releaseLock(
                    authHeader,
                    org,
                    data
                )
                if (!response.isSuccessful) {
                    return Result.retry()
                }
                // Only a release scheduled by "StartTimer" carries has-timeout. After the call
                // succeeds it is stored so the next onStart of the fragment redirects to the
                // dashboard.
                if (inputData.getBoolean("has-timeout", false)) {
                    PrefsStore(appContext, "ResponderFragment")
                        .put("has-timeout", true)
                }
                Result.success()
            } catch (e: IOException) {
                Result.failure()
            }
        }
    }

    /**
     * Body of the release request; the field names follow the SerializedName annotations, and both
     * _id and Key are filled with the lock key.
     */
    data class ReleaseLockData(
        @SerializedName("Item")
        val item: Item
    ) {
        data class Item(
            @SerializedName("_id")
            val _id: String,
            @SerializedName("Expiration")
            val expiration: String,
            @SerializedName("OrganizationId")
            val orgId: Long,
            @SerializedName("UserId")
            val userId: Long,
            @SerializedName("UserDisplayName")
            val userDisplayName: String,
            @SerializedName("Key")
            val key: String
        )
    }

    interface ReleaseLockApi {
        /**
         * The single org path parameter fills both placeholders in the path.
         */
        @POST("Locker/Release/json/{org}/{org}")
        suspend fun releaseLock(
            @Header("Authorization") authorization: String,
            @Path("org") org: Long,
            @Body releaseData: ReleaseLockData
        ): Response<Any>
    }

    /**
     * The flag is set before navigating, so the following onDestroyView schedules no further
     * release and onStart keeps redirecting.
     */
    private fun navigateToDashboard() {
        navigatingToDashboard.set(true)
        navigateToScreen(ScreenNames.DASHBOARD)
    }

    /**
     * Shared by scheduleLockRelease for writing and by the worker for reading lock data.
     */
    companion object {
        private val gson: Gson by lazy {
            Gson()
        }
    }

    private fun nfPluginHandler(
        action: NFPlugin.NfActions,
        data: NFPluginParser.Data?,
        cb: JsCallback2
    ) {
        // reportEvent names are matched by case-insensitive prefix, in order, and the first match
        // wins. For "LockAcquire", a missing key stores "", which prevents later releases. Actions
        // not listed are ignored.
        when {
            (action == NFPlugin.NfActions.reportEvent && (data as? NFPluginParser.ReportEventData)?.name?.startsWith(
                "HideOverlaysFor",
                true
            ) == true) -> {
                // HideOverlaysFor...
                val delayMs = data.params.asJsonObject?.get("delayMs")?.asLong
                    ?: return
                // Returns with no effect when delayMs is missing or the view no longer exists; the
                // overlay is only animated while visible.
                val parent =
                    view ?: return
                parent.findViewById<FrameLayout>(R.id.webViewFragmentOverlay)
                    ?.let { overlay ->
                        if (overlay.visibility == View.VISIBLE) overlay else null
                    }?.let { overlay ->
                        val alphaAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                            // The curve stays at 0 for the first 80% and ramps over the last 20%,
                            // e.g. 0.9 maps to 0.5. With delayMs 5000 the overlay stays invisible
                            // for 4000 ms, then fades in over 1000 ms.
                            interpolator = Interpolator {
                                ((it - 0.8f) * 5f).coerceIn(
                                    0.0f,
                                    1.0f
                                )
                            }
                            duration = delayMs
                        }
                        overlay.startAnimation(alphaAnimation)
                    }
            }

            (action == NFPlugin.NfActions.reportEvent && (data as? NFPluginParser.ReportEventData)?.name?.startsWith(
                "LockAcquire", true) == true
            ) -> {
                // 'LockAcquire...'
                lockKey = data.params.asJsonObject?.get("key")?.asString ?: ""
            }

            (action == NFPlugin.NfActions.reportEvent && (data as? NFPluginParser.ReportEventData)?.name?.startsWith(
                "StartTimer", true) == true
            ) -> {
                // 'StartTimer..'
                val minutes = ConfigurationStore.getInstance()
                    .orgConfigs[274]
                    ?.toLong() ?: 60L

                // Minutes come from org config, or 60 when it is unset. Two things happen: worker
                // release delayed by that amount with has-timeout set, and a local redirect, e.g.
                // 15 minutes gives 900000 ms.
                scheduleLockRelease("StartTimer and release in $minutes minutes", minutes, true)
                handler.postDelayed(
                    releaseRunnable,
                    minutes * 60 * 1000
                )
            }

            (action == NFPlugin.NfActions.reportEvent && (data as? NFPluginParser.ReportEventData)?.name?.startsWith(
                "CancelTimer", true
            ) == true
            ) -> {
                // Clears the stored flag and enqueues a release without has-timeout; REPLACE under
                // "release-lock" supersedes a pending timed request, and the local redirect is
                // removed.
                PrefsStore(requireContext(), "ResponderFragment").put("has-timeout", false)

                scheduleLockRelease("CancelTimer and release now")
                handler.removeCallbacks(releaseRunnable)
            }


            (action == NFPlugin.NfActions.scanBarcode) -> {
                launchOnMain {
                    // Set before the scan so the ON_RESUME that follows the scanner screen does
                    // not reload the page.
                    skipRefreshFlag.set(true)
                    val code = resultHandler.scan(
                        this@ResponderFragment,
                        data as? NFPluginParser.BarcodeFormats
                    )
                    // The page receives {"code": ...} through the callback.
                    cb.resolve(JsonBuilder("code" to code).toString())
                }
            }

            (action == NFPlugin.NfActions.scanNfc) -> {
                launchOnMain {
                    skipRefreshFlag.set(true)
                    // After the tag is read, the fragment's reading is stopped and the activity's
                    // reader mode is re-enabled when the host is MainActivity; the page receives
                    // {"tagId": ...}.
                    val tagId = nfcHelper.readTag(this@ResponderFragment)
                    nfcHelper.stopReading(this@ResponderFragment)
                    (this@ResponderFragment.activity as? MainActivity)?.enableNfcReaderMode()
                    cb.resolve(JsonBuilder("tagId" to tagId).toString())
                }
            }
        }
    }

    private inner class IncidentChangeListener :
        IncidentChangeRegistrar.OnIncidentChangeListener {
        override fun onIncidentChanged(
            eventType: IncidentChangeRegistrar.Event,
            incidentId: Long,
            statusId: Int
        ) {
            // Status 200 sends a zero, inactive countdown tick for this fragment's incident,
            // whichever incident changed.
            if (statusId == 200) {
                onCountdownTick(this@ResponderFragment.incidentId, 0, false)
            }

            // Only native change and close events queue a page refresh, using the
            // push-notification reason.
            if (eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE ||
                eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE
            ) {
                enqueueRefresh(WebViewFragment.RefreshReason.PUSH_NOTIFICATION)
            }
        }
    }

    /**
     * Builds the "CountdownSosTick" message. IncidentId is added only while counting and only for
     * this incident; e.g. (other id, 30, true) sends {"Countdown":30,"IsActive":true}. Build
     * errors are swallowed so a message is still sent.
     */
    private fun onCountdownTick(incidentId: Long, secRemaining: Long, isCounting: Boolean) {
        val eMsg = JsonBuilder()
        try {
            with(eMsg) {
                putNumber("Countdown", secRemaining)
                putBoolean("IsActive", isCounting)
                if (isCounting && incidentId == this@ResponderFragment.incidentId) {
                    putNumber("IncidentId", incidentId)
                }
            }
        } catch (_: Exception) {
        }
        invokeJs("CountdownSosTick", eMsg.json)
    }

    /**
     * Opens the PTT screen on this incident's channel.
     */
    private fun openPttScreen() {
        navigateToScreen(
            ScreenNames.PTT,
            ScreenArguments.ResponderIncident(incidentId, Channel.Type.Incident.value)
        )
    }

    /**
     * Same page call as onRefresh with reason "---", but without the skip flag or the PTT
     * re-check.
     */
    fun refreshIncident() {
        invokeJs("RefreshIncident", JsonBuilder().putString("reason", "---").json)
    }

    private inner class VideoStateObserver: VideoStateMachine.VideoStateListener {
        override fun onStateChanged(state: VideoState) {
            // The state is converted the same way as the initial "videoStreamingState" in the
            // configs.
            val message = JsonBuilder().putNumber("videoStreamingState", VideoJsState.toJsInterpretation(state)).json
            invokeJs("adjustVideoButtonStatus", message)
        }
    }

    /**
     * requireActivity throws if the fragment is detached; the returned key replaces
     * countdownHandlerKey at every call site.
     */
    private fun registerForTicks(): String {
        return panicHandler.subscribe(
            requireActivity(), this::onCountdownTick, countdownHandlerKey
        )
    }

    /**
     * Enqueues the lock release only when a lock key exists; it returns the WorkManager operation,
     * or null when nothing was scheduled.
     */
    private fun scheduleLockRelease(
        from: String,
        initialDelayInMin: Long? = -1L,
        hasTimeout: Boolean? = false
    ): Operation? {
        if (!TextUtils.isEmpty(lockKey)) {
            val userDetails: UserDetails = ConfigurationStore.getInstance().userDetails
            // The display name is first and last name joined by a space.
            val displayName = listOf(
                userDetails.firstName,
                userDetails.lastName
            ).joinToString(" ")
            // The lock key fills both the id and the key; org and user come from
            // ConfigurationStore, not from the fragment's arguments.
            val lockItem = ReleaseLockData.Item(
                lockKey ?: "",
                "3000-04-01T02:58:43.1855622Z",
                ConfigurationStore.getInstance().orgId,
                ConfigurationStore.getInstance().userDetails.userId,
                displayName,
                lockKey ?: ""
            )
            val releaseData = ReleaseLockData(lockItem)

            val oneTimeWorkRequestBuilder =
                OneTimeWorkRequest.Builder(ReleaseFromLockWorker::class.java)

            val data = Data.Builder().apply {
                putString(
                    "lock-data", gson.toJson(releaseData)
                )
                // Passed to the worker, which stores it in prefs only after a successful release.
                putBoolean("has-timeout", hasTimeout ?: false)
            }.build()

            // The work waits until a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val r = oneTimeWorkRequestBuilder.apply {
                setInputData(data)
                setConstraints(constraints)
                // A null delay skips setInitialDelay; the default of -1 is passed through as
                // given.
                if (initialDelayInMin != null) {
                    setInitialDelay(initialDelayInMin, TimeUnit.MINUTES)
                }
            }.build()
            // Unique name with REPLACE keeps at most one pending release; a new request replaces
            // an earlier timed one.
            return WorkManager.getInstance(requireContext())
                .enqueueUniqueWork("release-lock", ExistingWorkPolicy.REPLACE, r)
        }

        return null
    }
}
