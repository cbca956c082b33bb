/*
 * Hosts the app's main screen: a toolbar-and-drawer activity that picks a start screen on launch,
 * sends screen changes through a shared Navigators instance, and finishes itself when the
 * lifecycle shell signals shutdown. On create it may first hand off to the permissions screen,
 * then picks a start screen from saved state, a notification intent, a launch bundle, an active
 * panic, or the dashboard, in that order. Push messages, configuration changes, panic state
 * changes and back-stack changes arrive through listener objects registered in onCreate or
 * onResume and removed in onDestroy or onPause. The stateSaved flag is set in onSaveInstanceState
 * and cleared on create, restore and resume, and it gates fragment work that arrives
 * asynchronously. NFC reader mode is switched on in onResume and off in onPause, and the tags it
 * sees are only logged.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import permissions.PermissionState
import app.location.BackgroundState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.features.policies.presentation.PolicyViewModel
import com.calvelia.nfresponder.apis.features.proximity.location.DistancingNotifications
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.features.weltalin.WeltalinManager
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.calvelia.nfresponder.apis.features.zoho.ZohoViewModel
import com.calvelia.nfresponder.apis.jsbridge.event_handlers.ActivityEventHandler
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleRegistrar
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicState
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushListener
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher
import com.calvelia.nfresponder.apis.ui.arguments.ScreenArguments
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.notifications.PushPopupManager
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation.PanicViewModel
import com.calvelia.nfresponder.apis.ui.screens.main.MainViewModel
import com.calvelia.nfresponder.apis.ui.screens.menu_configs.MenuConfigsFactory
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.coroutines.launchInGlobalScope
import com.calvelia.nfresponder.apis.utils.threading.VerboseStopwatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livedata.observeFresh
import app.lock.PatternLockManager
import logging.Logger
import app.menu.BaseMenuHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import panic.PanicDialogs
import panic2.PanicStateListenerAdapter
import app.permissions.PermissionChecker
import shutdown.PushDisplayRule
import app.shutdown.ShutdownHandler
import app.sidemenu.NavigationMenu
import util2.localizedString
import support.SupportChat
import util.orDefault
import views.hide
import views.show

/**
 * Implements FragmentLauncher through onFragmentInteraction, which fragments call to request
 * screens by type string; KoinComponent enables the by inject() properties below.
 */
class MainActivity : AppCompatActivity(), FragmentLauncher, KoinComponent {

    /**
     * Badge text on the bell action view, assigned in onCreateOptionsMenu only when the badge view
     * exists, which is why updateCartBadge checks isInitialized before using it.
     */
    private lateinit var textCartItemCount: TextView

    /**
     * Created in onCreate; it receives activity results no other handler claimed plus save and
     * restore calls, and its callbacks are registered in onResume and unregistered in onPause.
     */
    private var eventHandler: ActivityEventHandler? = null

    // Push notification handling
    private val pushPopupManager = PushPopupManager(this)
    /**
     * Looked up by name from the shared callback registry, so every holder of that name shares one
     * dispatcher; pushListener is registered on it under GenericPn in onCreate and removed in
     * onDestroy.
     */
    private val pushRegistrar = CallbackRegistry.getInstance().getOrCreate(
        "PushNotificationRegistrar",
        PushDispatcher::class.java
    ) as PushDispatcher

    private val pushListener = OnPushListener()

    // Navigation View
    private val navigators = Navigators(this, this)

    // Video player
    private var videoController: VideoController? = null

    // Life Cycle listener
    private val lifeCycleListener = ShutdownListener()

    /**
     * Set true in onSaveInstanceState and false in onCreate, onRestoreInstanceState and onResume;
     * canShowFragments reads it so listeners that fire after state is saved skip fragment
     * transactions.
     */
    private val stateSaved = AtomicBoolean(false)
    private val stopped: AtomicBoolean = AtomicBoolean(true)

    // Menu delegate
    private var menuDelegate: BaseMenuHandler? = null

    // Config change listener
    private val configChangeListener = OnConfigChangeListener()

    // Panic Listener
    private val panicStateListener = OnPanicStateChange(this) { navigators.goToScreen(it) }

    /**
     * Keeps the SOS instructions screen to one showing; showSosInstructions claims it with
     * compareAndSet, and a TutorialDies interaction clears it so the screen can show again.
     */
    private val sosInstructionsShown = AtomicBoolean(false)

    /**
     * Logs boot timing checkpoints at the start and end of onCreate and at the end of onResume.
     */
    private val bootStopwatch = VerboseStopwatch.collective("HubActivity", "Boot")

    /**
     * Guards the BOOT sequence so that onCreate and onNewIntent together start it at most once per
     * activity instance.
     */
    private val bootSequenceStarted = AtomicBoolean(false)

    /**
     * Is it safe to show fragments?
     *
     * @return True if fragments can be shown.
     */
    private fun canShowFragments(): Boolean {
        // False once finishing, or after onSaveInstanceState until a later create, restore or
        // resume clears stateSaved, because fragment commits made after state is saved throw
        // IllegalStateException.
        return !isFinishing && !stateSaved.get()
    }

    private val notificationsWrapper: NotificationsWrapper by inject()

    private val zohoRepo: ZohoRepo by inject()

    /**
     * Returns false after sending the user to the permissions screen and finishing, when the
     * permission checker says a location prompt is needed. The launch bundle from this intent is
     * copied onto the permissions intent, and SINGLE_TOP reuses that screen if it is already on
     * top. onCreate stops on a false result.
     */
    private fun redirectIfRequired(): Boolean {
        if (PermissionChecker(this).needsLocationPrompt()) {
            startActivity(
                IntentHelper.withLaunchBundle(
                    IntentHelper.createPermissionsIntent(this).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    IntentHelper.getLaunchBundle(intent)
                )
            )
            finish()
            return false
        }
        return true
    }

    /**
     * Shows Google's resolution dialog when the Play services problem is user-resolvable, falling
     * back to a toast with the error text if the dialog can't be shown; unresolvable errors get
     * only the toast. Request code 3141 ties the dialog's result to handleGooglePlayResult.
     */
    private fun checkPlayServices() {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if (!apiAvailability.showErrorDialogFragment(this, resultCode, 3141) { }) {
                    Toast.makeText(
                        this,
                        apiAvailability.getErrorString(resultCode),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(
                    this,
                    apiAvailability.getErrorString(resultCode),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Disable NFC foreground reader mode.
     */
    private fun disableNfcReaderMode() {
        // Errors are logged rather than thrown, so onPause still goes on to its remaining cleanup.
        try {
            nfcAdapter?.disableReaderMode(this)
            Logger.debug("NFC foreground reader mode disabled")
        } catch (e: Exception) {
            Logger.error(e, "Error disabling NFC foreground reader mode")
        }
    }

    /**
     * Start a routine panic request if it is pending.
     */
    private fun startRoutinePanic() {
        // Acts only when a model exists, an SOS is pending and the state is still ROUTINE; it
        // looks up a call centre, then attaches the panic dialogs to the panic view model with the
        // main progress view.
        val panicModel = PanicModel.getOrCreate(this)
        if (panicModel != null && panicModel.isSosPending && panicModel.state == PanicState.ROUTINE) {
            panicModel.findCallCentre()
            PanicDialogs.observePanic(this, this, panicViewModel, findViewById(R.id.mainProgress))
        }
    }

    /**
     * A null model counts as no panic; otherwise the answer is the model's own SOS state.
     */
    private fun isPanicActive(): Boolean {
        val panicModel = PanicModel.getOrCreate(this)
        return panicModel != null && panicModel.isInSos()
    }

    /**
     * Fetched lazily in enableNfcReaderMode and null on devices without NFC; every use goes
     * through ?., so on those devices reader mode is skipped.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Only logs the tag id as uppercase hex. While reader mode is on, discovered tags are
     * delivered here instead of being dispatched to other activities, so their contents are not
     * read.
     */
    private val readerCallback = NfcAdapter.ReaderCallback { tag: Tag? ->
        Logger.debug("NFC tag detected (not scanning): ${tag?.id?.let { toHex(it) }}")
    }

    /**
     * Closes every drawer on any item pick or list click. Returning false from
     * onNavigationItemSelected means the picked item is not shown as selected.
     */
    private class DrawerItemClickListener(private val drawer: DrawerLayout) :
        NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            drawer.closeDrawers()
            return false
        }

        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            drawer.closeDrawers()
        }
    }

    /**
     * Adds one step to the standard toolbar toggle: after the base handling, every drawer state
     * change calls navigators.ensureMusFragment.
     */
    private inner class DrawerToggle(
        activity: Activity,
        drawer: DrawerLayout,
        toolbar: Toolbar,
        @StringRes openDrawerContentDescRes: Int,
        @StringRes closeDrawerContentDescRes: Int
    ) : ActionBarDrawerToggle(
        activity, drawer,
        toolbar, openDrawerContentDescRes, closeDrawerContentDescRes
    ) {
        override fun onDrawerStateChanged(newState: Int) {
            super.onDrawerStateChanged(newState)
            navigators.ensureMusFragment()
        }
    }

    /**
     * Maps an incident push to the RESPONDER screen after making the mission and SLA incident ids
     * equal, preferring the mission id unless it is -1. Example: missionId -1 with slaIncidentId
     * 55 gives 55 for both; missionId 12 with slaIncidentId 55 gives 12 for both.
     */
    private class PushNavigationListener(private val navigators: Navigators) :
        PushPopupManager.PushActionCallback {

        override fun onPushData(pnData: PNData) {
            val extras = Bundle()
            if (pnData.missionId == -1L) {
                pnData.missionId = pnData.slaIncidentId
            } else {
                pnData.slaIncidentId = pnData.missionId
            }
            // The unified id goes in as IncidentIdExtra beside the org and user ids, and the whole
            // payload rides along as a nested bundle under PnData.
            extras.putLong("IncidentIdExtra", pnData.missionId)
            extras.putLong("OrgIdExtra", pnData.orgId)
            extras.putLong("UserIdExtra", pnData.userId)
            extras.putBundle("PnData", pnData.toBundle())
            navigators.goToScreen(ScreenNames.RESPONDER, extras)
        }
    }

    /**
     * Opens the messages screen for a push, using its testId as the thread id; ids of zero or
     * below are ignored.
     */
    private inner class MessageNavigationListener : PushPopupManager.PushActionCallback {

        override fun onPushData(pnData: PNData) {
            val threadId = pnData.testId

            if (threadId > 0) {
                // We need to load the right thread
                val extras = IntentHelper.createTestMessageBundle(pnData.orgId, pnData.userId, threadId)
                // The tray notification for this thread is cancelled before navigating, so it goes
                // away once the thread is opened.
                notificationsWrapper.cancelMessage(threadId)
                navigators.goToScreen(ScreenNames.MESSAGES, extras)
            }
        }
    }

    /**
     * Receives pushes from the dispatcher. A popup is shown and the notification count refetched
     * only when the activity is not finishing, the app is not in the background and every
     * registered shutdown rule accepts a PushDisplayRule.
     */
    inner class OnPushListener : PushListener {
        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            // Runs on the main thread in the activity's scope, so the popup is built on the UI
            // thread and the work is dropped if the activity is destroyed first.
            lifecycleScope.launch(Dispatchers.Main) {
                if (isFinishing) {
                    return@launch
                }
                if (!repo.isInBackground() && ShutdownHandler.instance.allAccept(PushDisplayRule())) {
                    pushPopupManager.onPushData(pnData)
                    mainViewModel.fetchNotifications()
                }
            }
        }

        override fun onPush(context: Context, pnGenPayload: GenericPushPayload) {
            // Generic payloads go through launchInGlobalScope rather than the activity's scope, so
            // this block is not cancelled with the activity; it re-checks isFinishing before
            // showing anything.
            launchInGlobalScope {
                if (!isFinishing && !repo.isInBackground() &&
                    ShutdownHandler.instance.allAccept(PushDisplayRule())
                ) {
                    pushPopupManager.onPushContent(pnGenPayload) // show notification
                    mainViewModel.fetchNotifications() // update the notification count
                }
            }
        }
    }

    private val quotaViewModel by viewModels<QuotaViewModel>()
    private val panicViewModel by viewModels<PanicViewModel>()
    /**
     * Created on first use through ViewModelProvider, so it is scoped to this activity and
     * survives configuration changes.
     */
    private val zohoViewModel: ZohoViewModel by lazy {
        ViewModelProvider(this).get(ZohoViewModel::class.java)
    }
    /**
     * On first access the view model is also added as an observer of this activity's lifecycle, so
     * the first read in onCreate both creates it and attaches it.
     */
    private val policyViewModel: PolicyViewModel by lazy {
        val vm = ViewModelProvider(this).get(PolicyViewModel::class.java)
        lifecycle.addObserver(vm)
        vm
    }
    private val repo: BackgroundState by inject()
    private val mainViewModel by inject<MainViewModel>()

    /**
     * Navigators get the first chance, then the Play services check for request code 3141; because
     * of ||, the second is skipped when the first claims the result. Unclaimed results with data
     * go to the event handler, and only unclaimed results reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val eventHandled = navigators.handleActivityResult(requestCode, resultCode) ||
                handleGooglePlayResult(requestCode, resultCode)

        if (!eventHandled && data != null) {
            eventHandler?.onActivityResult(this, requestCode, resultCode, data)
        }

        if (!eventHandled) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Cleared on every back press so that, after leaving a map opened from the menu, rotating
        // to portrait can again send a supervisor back to the dashboard.
        SupervisorMapRepo.setNavigateFromMenu(this, false) // Reset Nav flag
        try {
            // The top fragment is chosen while skipping the headless fragment Glide adds under
            // that tag, so image loading can't hide the real top screen.
            val topFragment: Fragment? =
                supportFragmentManager.fragments.lastOrNull { it.tag != "com.bumptech.glide.manager" }
            // The fragment handles back only if it is a visible CustomArgsFragment that opts in;
            // otherwise the navigators decide.
            if (topFragment is CustomArgsFragment && topFragment.isVisible && topFragment.isBackPressedSupport()) {
                // Have the fragment handle the event.
                topFragment.onBackPressed()
                return
            }

            // When the navigators can't go back, default handling runs, and an empty back stack
            // afterwards finishes the activity instead of leaving an empty host.
            if (!navigators.navigateBack()) {
                super.onBackPressed()

                // If there's nothing on the backstack, finish the activity
                if (supportFragmentManager.backStackEntryCount == 0 && !isFinishing) {
                    finish()
                }
            }
        } catch (e: NoSuchElementException) {
            // A NoSuchElementException thrown while navigating back finishes the activity instead
            // of crashing it.
            finish()
        }
    }

    /**
     * Only supervisors react to rotation, and onCreate unlocks their orientation only when the
     * landscape-map setting is on. Landscape opens INCIDENTS_MAP if it isn't already visible;
     * portrait leaves a visible map for the dashboard unless the map was opened from the menu.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (PermissionProfileResolver().isSupervisor) {
            val mapFragment = supportFragmentManager.findFragmentByTag("INCIDENTS_MAP")
            // A missing map fragment counts as not visible.
            val isVisible = mapFragment?.isVisible ?: false
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (!isVisible && SupervisorMapRepo.isLandscapeShowMap(this)) {
                        navigators.goToScreen(ScreenNames.INCIDENTS_MAP)
                    }
                }

                Configuration.ORIENTATION_PORTRAIT -> {
                    if (isVisible) {
                        if (SupervisorMapRepo.isLandscapeShowMap(this) && !SupervisorMapRepo.isNavigateFromMenu(this)) {
                            navigators.goToScreen(ScreenNames.DASHBOARD)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // For crashlytics
        val localUserDetails = ConfigurationStore.instance
        // User and org ids are attached to crash reports before the redirect check, so crashes
        // during a redirected launch still carry them.
        FirebaseCrashlytics.getInstance().apply {
            setUserId(localUserDetails.getUserId().toString())
            setCustomKey("orgId", localUserDetails.getOrgId().toString())
        }

        // Stops here when the activity has already handed off to the permissions screen and is
        // finishing.
        if (!redirectIfRequired()) return

        // Check Google Play services after a short delay
        lifecycleScope.launch(Dispatchers.Main) {
            // Waits two seconds on the main thread; the job belongs to the activity's scope, so it
            // is cancelled if the activity is destroyed first.
            delay(2000L)
            checkPlayServices()
        }

        bootStopwatch.log("OnCreate begins")

        // Supervisors with the landscape-map setting may rotate freely; everyone else is held in
        // portrait.
        requestedOrientation = if (PermissionProfileResolver().isSupervisor && SupervisorMapRepo.isLandscapeShowMap(this)) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Set the content view
        setContentView(R.layout.activity_hub)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        // syncState then aligns the toggle icon with whether the drawer is currently open.
        val toggle: ActionBarDrawerToggle = DrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        setupNavigationDrawer(drawerLayout)

        // Service locator stuff for the notifications wrapper
        notificationsWrapper.initialise()

        // Start the life cycle shell
        val lifeCycleShell = LifeCycleShell.getShell()
        // compareAndSet flips the flag only once, so a later onNewIntent on the same instance
        // doesn't start the BOOT sequence again.
        if (bootSequenceStarted.compareAndSet(false, true)) {
            lifeCycleShell.runSequenceWithParams(this, SequenceType.BOOT)
        }
        // The shutdown listener is added even when the boot sequence was not started here, and
        // onDestroy removes it.
        LifeCycleShell.getRegistrar().addListener(lifeCycleListener)

        // Start communication monitoring
        CommunicationMonitor.getOrCreate(this)

        // Created before the start screen is chosen; onRestoreInstanceState, which the framework
        // calls after onCreate, later forwards saved state to it.
        eventHandler = ActivityEventHandler(this, this)

        // If there is a valid incident/org/user then just navigate to it...
        if (navigators.hasSavedState(savedInstanceState)
            || onIntentFromNotification(intent)
            || handleLaunchBundle(intent)) {
            // Make the Navigator class aware of the activity
            navigators.setFragmentCallback(this)
        } else if (isPanicActive()) {
            // If panic is active and no previous intent is present, navigate to panic
            navigators.goToScreen(ScreenNames.PANIC)
            // The panic path finishes right after navigating and returns before the push, menu,
            // configuration and shutdown registrations below.
            finish()
            return
        } else {
            // Open the dashboard
            navigators.goToScreen(ScreenNames.DASHBOARD)
            // After the dashboard opens, an escort whose model reports it has elapsed is opened on
            // top.
            openEscortIfActive()
        }

        // Start listening for push notifications with the right callbacks
        pushPopupManager.registerIncidentListener()
        // Incident pushes lead to the responder screen and message pushes to the messages screen
        // through these two callbacks.
        pushPopupManager.withNavigators(PushNavigationListener(navigators), MessageNavigationListener())

        pushRegistrar.register("GenericPn", pushListener)

        // Kick off the video controller
        videoController = VideoController()

        // Menu delegate
        menuDelegate = MenuConfigsFactory.create(MenuConfigsFactory.MenuType.Default, this, navigators)

        // Cleared here as well as in restore and resume, so a recreated activity starts able to
        // show fragments.
        stateSaved.set(false)

        // Check for SOS if not dismissed
        val configData = ConfigurationStore.instance
        // May open the SOS instructions screen right away; the same check runs again whenever user
        // details or the org config change.
        showSosInstructions(configData.orgConfigs)
        // Both events share one listener, and onDestroy removes it under both names.
        configData.registrar.register("UserDetailsChangedEvent", configChangeListener)
        configData.registrar.register("OrgConfigUpdatedEvent", configChangeListener)

        // Register with the shutdown handler
        ShutdownHandler.instance.register()
        PermissionManager.getInstance().clearPending()

        // Earlier observers owned by this activity are removed first, so only one policy observer
        // is active.
        policyViewModel.loadingLiveData.removeObservers(this)
        policyViewModel.loadingLiveData.observeFresh(this) { hasPolicyChanged ->
            onPolicyChanged(hasPolicyChanged)
        }

        bootStopwatch.log("OnCreate finishes")

        // A user with a policy id is sent to the policy screen, after the start screen chosen
        // above, when the permission profile asks for it.
        if (!ConfigurationStore.instance.userDetails
                .userPolicyId.isNullOrEmpty() && PermissionProfileResolver().getShouldNavigatePolicyScreen()
        ) {
            navigators.goToScreen(ScreenNames.POLICY_SCREEN)
        }

        zohoViewModel.apply {
            // The Zoho view model joins the lifecycle, and each error message it emits opens the
            // support dialog.
            lifecycle.addObserver(this)

            showError().observe(this@MainActivity) { message ->
                showSupportDialog(message)
            }
        }

        // Started in the activity's scope, so it is cancelled on destroy if still running.
        lifecycleScope.launch {
            WeltalinManager.startIfRequired(this@MainActivity)
        }
    }

    /**
     * Policy changes that arrive while the activity is not resumed are dropped, not queued.
     */
    private fun onPolicyChanged(hasPolicyChanged: Boolean) {
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            showPolicyDialog(hasPolicyChanged)
        }
    }

    /**
     * isChanged picks update or removal wording, and only updates get the View Policy button,
     * which opens the policy screen. Both buttons first cancel the notification identified by the
     * policyChannelDescription string resource.
     */
    private fun showPolicyDialog(isChanged: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setTitle(if (isChanged) R.string.titlePolicyUpdate else R.string.titlePolicyRemove)
            .setMessage(localizedString(if (isChanged) R.string.bodyPolicyUpdate else R.string.bodyPolicyRemoved))
            .setNeutralButton(localizedString(R.string.close)) { dialogInterface, _ ->
                DistancingNotifications().cancelNotification(this, R.string.policyChannelDescription)
                dialogInterface.dismiss()
            }
        if (isChanged) {
            builder.setPositiveButton(localizedString(R.string.viewPolicy)) { dialogInterface, _ ->
                DistancingNotifications().cancelNotification(this, R.string.policyChannelDescription)
                dialogInterface.dismiss()
                navigators.goToScreen(ScreenNames.POLICY_SCREEN)
            }
        }
        builder.create().show()
    }

    private fun showSupportDialog(message: String?) {
        // A null or empty message shows nothing. Cancel, or cancelling the dialog, only closes it;
        // the positive button opens support chat.
        if (!message.isNullOrEmpty()) {
            val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .create()

            dialog.setTitle(R.string.customerSupportNotAvailableTitle)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, localizedString(R.string.contact_support)) { dialogInterface, which ->
                contactSupport(dialogInterface, which)
            }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, localizedString(R.string.cancel)) { _, _ ->
                // Do nothing on cancel
            }

            dialog.setOnCancelListener { }
            dialog.show()
        }
    }

    private fun contactSupport(dialog: DialogInterface, which: Int) {
        // The greeting is the user name, a colon, then first and last name: userName u1, firstName
        // A and lastName B give "u1: A B".
        val greetingName = "${ConfigurationStore.instance.userDetails.userName}: " +
                "${ConfigurationStore.instance.userDetails.firstName}" + " " +
                "${ConfigurationStore.instance.userDetails.lastName}"
        // start chat activity
        startActivity(
            SupportChat.createIntent(
                greetingName,
                localizedString(R.string.zohoChatFirstQuestion),
                arrayOf(localizedString(R.string.support_email)),
            ),
        )
    }

    /**
     * On create options.
     *
     * @param menu To create
     * @return True if created.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Assign the menu key
        menuDelegate?.inflateMenu(menu)

        // Create the menu
        menuDelegate?.attachMenu(menu)?.updateMenuIcons(menu)

        // The bell uses a custom action view, which doesn't route taps to onOptionsItemSelected by
        // itself, so the click listener forwards them.
        val cartItem = menu.findItem(R.id.action_bell)
        val view = cartItem?.actionView
        if (view != null) {
            view.setOnClickListener { view2 -> onMenuBellClick(cartItem, view2) }
            val cartBadge = view.findViewById<TextView>(R.id.cart_badge)
            // The badge reference is kept only if the layout has one; otherwise updateCartBadge
            // does nothing.
            if (cartBadge != null) {
                textCartItemCount = cartBadge
            }
        }

        lifecycleScope.launch {
            // flowWithLifecycle collects only while the activity is at least STARTED and stops
            // when it drops below, so counts are not applied in the background.
            mainViewModel.notificationCount.flowWithLifecycle(lifecycle).collect { cnt ->
                updateCartBadge(cnt)
            }
        }

        return true
    }

    /**
     * A count of 3 shows "3" on the badge; zero or a negative count hides it.
     */
    private fun updateCartBadge(cnt: Int) {
        if (::textCartItemCount.isInitialized) {
            if (cnt > 0) {
                textCartItemCount.text = cnt.toString()
                textCartItemCount.show()
            } else {
                textCartItemCount.hide()
            }
        }
    }

    private fun onMenuBellClick(item: MenuItem, v: View) {
        // Sends the bell tap down the same menu delegate path as a normal item selection.
        onOptionsItemSelected(item)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The delegate handles every item, and the return value is whatever super reports.
        menuDelegate?.handleMenuItem(item)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Undoes what onResume set up, pair by pair: reader mode, the back-stack listener, event
     * handler callbacks and the panic state listener; it then starts the pattern lock timer.
     */
    override fun onPause() {
        // Call the base class
        super.onPause()

        disableNfcReaderMode()

        // Remove the back stack listener
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)

        // Pause the event handler
        eventHandler?.unregisterCallbacks()

        // Remove the panic callback
        PanicModel.current?.removeStateListener(panicStateListener)

        // Set time to initiate pattern confirm if in background
        PatternLockManager.getInstance().startLockTimer(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results go to the framework first, then to the shared permission manager.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        PermissionManager.getInstance()
            .onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent so later getIntent calls see this one before the
        // notification action is handled.
        setIntent(intent)
        if (bootSequenceStarted.compareAndSet(false, true)) {
            LifeCycleShell.getShell().runSequenceWithParams(this, SequenceType.BOOT)
        }
        onIntentFromNotification(intent)
    }

    /**
     * Handle onRestart event.
     */
    override fun onRestart() {
        super.onRestart()
        // The result is not checked: when a prompt is needed, the method has already started the
        // permissions screen and finished this one.
        redirectIfRequired()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        stateSaved.set(false)
        // Navigator state is restored before the event handler's, the same order
        // onSaveInstanceState writes them.
        navigators.restoreState(savedInstanceState)
        eventHandler?.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Handle onResume event.
     */
    override fun onResume() {
        super.onResume()

        // Refreshes the badge count each time the activity comes back to the foreground.
        mainViewModel.fetchNotifications() // Renew the notification count

        // Mark the state as not saved and resume processing
        stateSaved.set(false)
        // Event handler callbacks are registered only while resumed; onPause unregisters them.
        eventHandler?.registerCallbacks()

        // Check for video start
        videoController?.showViewFinder(this, R.id.overlayLayout)

        // Makes onCreateOptionsMenu run again, so menu icons and the bell badge are rebuilt for
        // the current state.
        invalidateOptionsMenu()

        // Add the panic listener
        PanicModel.getOrCreate(this)?.addStateListener(panicStateListener)

        // Trigger a retest on comms
        CommunicationMonitor.requestPing(5)

        // Check if pattern setup required
        if (PatternLockManager.getInstance().needsPatternSetup(this)) {
            // Pattern setup waits while a fragment tagged RESPONDER is present; otherwise the
            // setup activity is started.
            if (supportFragmentManager.fragments.find { it.tag == "RESPONDER" } == null) {
                startActivity(LockPatternActivity.createSetupIntent(this))
            }
        } else {
            if (PatternLockManager.getInstance().isLocked(this)) {
                // When already locked, the navigators are nudged as if the back stack had changed.
                navigators.onBackStackChanged()
            }
        }

        // Added here and removed in onPause, so back-stack changes are forwarded only while
        // resumed.
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)

        // add listener to drawer navigation
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // The drawer menu is rebuilt on every resume, so its items follow the current
        // configuration.
        setupNavigationDrawer(drawerLayout)
        bootStopwatch.log("OnResume finishes")
        // A chat left pending is opened now that the activity is in front.
        if (zohoRepo.pendingChat != null) {
            zohoRepo.openChat(this)
        }
        // Reader mode is turned on last in resume, and onPause turns it off first.
        enableNfcReaderMode()
    }

    /**
     * Enable NFC foreground reader mode.
     */
    fun enableNfcReaderMode() {
        try {
            // The adapter is looked up once and cached for later calls.
            if (nfcAdapter == null) {
                nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            }
            nfcAdapter?.let { adapter ->
                if (adapter.isEnabled) {
                    val options = Bundle().apply {
                        // The tag presence check runs every 250 ms.
                        putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
                    }
                    // Polls every listed tag technology and suppresses the system sound on
                    // discovery; discovered tags go to readerCallback.
                    adapter.enableReaderMode(
                        this,
                        readerCallback,
                        NfcAdapter.FLAG_READER_NFC_A or
                                NfcAdapter.FLAG_READER_NFC_B or
                                NfcAdapter.FLAG_READER_NFC_F or
                                NfcAdapter.FLAG_READER_NFC_V or
                                NfcAdapter.FLAG_READER_NFC_BARCODE or
                                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                        options
                    )
                    Logger.debug("NFC foreground reader mode enabled")
                }
            }
        } catch (e: Exception) {
            Logger.error(e, "Error enabling NFC foreground reader mode")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Marked after super, so fragment work from asynchronous listeners is skipped from here
        // on.
        stateSaved.set(true)

        navigators.saveState(outState)
        eventHandler?.onSaveInstanceState(outState)

        // Save the state of the fragments
        val manager = supportFragmentManager
        // Only back-stack entries whose name matches a fragment tag are found; the rest are
        // skipped.
        val stackSize = manager.backStackEntryCount
        for (i in 0 until stackSize) {
            val name = manager.getBackStackEntryAt(i).name
            manager.findFragmentByTag(name)?.let {
                manager.saveFragmentInstanceState(it)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Reported on every start and paired with onActivityStopped in onStop.
        PermissionState.onActivityStarted()

        if (IntentHelper.isAutoStartEnabled(this)) {
            // The auto-start flag is cleared before the panic starts, so one setting leads to at
            // most one routine panic.
            IntentHelper.setAutoStartEnabled(this, false)
            startRoutinePanic()
        }
    }

    /**
     * Handle onStop event.
     */
    override fun onStop() {
        super.onStop()

        // Mark as stopped
        PermissionState.onActivityStopped()
        stopped.set(true)
    }

    /**
     * Reverses the registrations made in onCreate: push listeners, the shutdown listener, both
     * configuration event names and the menu delegate.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Stop listening for push notifications
        pushPopupManager.unregisterIncidentListener()
        pushRegistrar.unregister("GenericPn", pushListener)

        // Stop listening for life cycle and configuration events
        LifeCycleShell.getRegistrar().removeListener(lifeCycleListener)
        ConfigurationStore.instance.registrar.unregister("UserDetailsChangedEvent", configChangeListener)
        ConfigurationStore.instance.registrar.unregister("OrgConfigUpdatedEvent", configChangeListener)

        // Dereference the menu delegate
        menuDelegate?.detachMenu()
    }

    override fun onFragmentInteraction(fragment: Fragment, type: String, arguments: Bundle?) {
        // Fragments ask for screens with a type string, matched as a case-insensitive substring;
        // the first matching branch wins. SelectDashItem reads a HubKeys name from the arguments
        // and maps it to a screen.
        when {
            type.contains("SelectDashItem", true) ->
                when (HubKeys.valueOf(arguments?.getString(HubKeys::class.java.name, "NONE").orDefault(""))) {

                    HubKeys.INCIDENTS -> {
                        navigators.goToScreen(ScreenNames.INCIDENTS)
                    }
                    HubKeys.PROFILE -> {
                        navigators.goToScreen(ScreenNames.PROFILE)
                    }
                    HubKeys.REPORT -> {
                        navigators.goToScreen(ScreenNames.REPORTER)
                    }
                    HubKeys.SITUATION -> {
                        navigators.goToScreen(ScreenNames.UPDATE)
                    }
                    HubKeys.MESSAGE -> {
                        // MESSAGE and RESPONDER pass the caller's arguments on; most other keys
                        // open their screen with no arguments.
                        navigators.goToScreen(ScreenNames.MESSAGES, arguments)
                    }
                    HubKeys.RESPONDER -> navigators.goToScreen(ScreenNames.RESPONDER, arguments)

                    HubKeys.PANIC -> {
                        navigators.goToScreen(ScreenNames.PANIC)
                    }
                    HubKeys.POLICY -> {
                        navigators.goToScreen(ScreenNames.POLICY_SCREEN)
                    }
                    HubKeys.SCAN -> {
                        navigators.goToScreen(ScreenNames.SCAN_CODE_SCREEN)
                    }
                    HubKeys.CMS -> {
                        // CMS reuses the SOS instructions arguments, set to Cms mode.
                        val extBundle = SosInstructionsFragment.createArguments(SosInstructionsFragment.Mode.Cms)
                        navigators.goToScreen(ScreenNames.CMS, extBundle)
                    }
                    HubKeys.ESCORT -> {
                        navigators.goToScreen(ScreenNames.ESCORT)
                    }
                    HubKeys.ASSETS -> {
                        navigators.goToScreen(ScreenNames.ASSET_LOOKUP_SEARCH)
                    }
                    HubKeys.MAP -> {
                        navigators.goToScreen(ScreenNames.INCIDENTS_MAP)
                        // Recorded after opening the map, so a later turn to portrait keeps the
                        // map instead of returning to the dashboard.
                        SupervisorMapRepo.setNavigateFromMenu(this, true)
                    }
                    HubKeys.CHANNELS -> {
                        navigators.goToScreen(ScreenNames.PTT)
                    }

                    else -> {
                    }
                }
            type.contains("NavigateToScreenName", true) ->
                try {
                    // The screen name and its nested arguments both come from the caller's bundle.
                    navigators.goToScreen(
                        ScreenNames.valueOf(arguments?.getString(ScreenNames::class.java.name) ?: "-NONE-"),
                        arguments?.getBundle("arguments")
                    )
                } catch (e: Exception) {
                    // Unknown screen names are ignored
                }
            type.contains("NavigateToAboutScreen", true) ->
                navigators.openAbout()

            // Clears the once-only guard so the SOS instructions can be shown again.
            type.contains("TutorialDies", true) ->
                sosInstructionsShown.set(false)
        }
    }

    /**
     * May be called off the main thread, so the work moves to the main thread in the activity's
     * scope. It is skipped when fragments can't be shown; otherwise back-stack state, the SOS
     * instructions check and the drawer menu are refreshed with the latest org config.
     */
    inner class OnConfigChangeListener : Runnable {
        override fun run() {
            lifecycleScope.launch(Dispatchers.Main) {
                val orgConfigs = ConfigurationStore.instance.orgConfigs
                if (canShowFragments()) {
                    // Navigation, back stack and menu delegate refresh
                    navigators.onBackStackChanged()
                    showSosInstructions(orgConfigs)
                    val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
                    setupNavigationDrawer(drawerLayout)
                }
            }
        }
    }

    // Fragment manager back stack listener
    private val backStackListener = object : FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
            // Each change is forwarded, so the navigators update after every push and pop.
            navigators.onBackStackChanged()
        }
    }

    private fun openEscortIfActive() {
        if (EscortModel.getOrCreate(this).hasElapsed()) {
            navigators.goToScreen(ScreenNames.ESCORT)
        }
    }

    /**
     * Reads LaunchBundleExtra and returns whether it led somewhere. A non-empty panic entry while
     * panic is ROUTINE ends at the dashboard with the bundle; otherwise the first id found leads
     * to the responder screen.
     */
    private fun handleLaunchBundle(intent: Intent?): Boolean {
        var handled = false

        if (intent != null) {
            // Without the extra, nothing happens and false is returned.
            intent.getBundleExtra("LaunchBundleExtra")?.let { extraBundle ->

                // Requesting panic..
                val panicModel = PanicModel.getOrCreate(this)

                // Check if requesting 'panic now'...
                if (panicModel?.state == PanicState.ROUTINE) {
                    // A panic value counts only in ROUTINE state; in any other state, or when it
                    // is missing or empty, the bundle falls through to the id lookup.
                    if (extraBundle.getString("panic")?.isNotEmpty() == true) {

                        // We need a call centre ID, based on org/user...
                        panicModel?.findCallCentre()

                        // Extract the option
                        if (extraBundle.getString("panic", "") == "now") {

                            // Attempt a request...
                            val requestByTimeout = intent.getBooleanExtra("PanicRequestByTimeout", false)
                            // The value now sends an SOS, with elevated attributes when
                            // PanicRequestByTimeout is set and default ones otherwise; handled is
                            // the send result, or false when there is no model.
                            handled = panicModel?.sendSos(
                                if (requestByTimeout) {
                                    PanicModel.elevatedAttributes
                                } else {
                                    PanicModel.defaultAttributes
                                }
                            ) ?: false
                        } else {
                            // ... but we may need to cancel...
                            panicModel?.setPendingSosChecked(false)
                            // Any other panic value clears the pending SOS check and counts as
                            // handled.
                            handled = true
                        }

                        navigators.goToScreen(ScreenNames.DASHBOARD, extraBundle)
                        return handled
                    }
                }

                // See if this bundle has an ID from which we can navigate...
                val keysOrdered = arrayOf(
                    "id",
                    "incidentid",
                    "missionid"
                )

                // Keys are tried in the order id, incidentid, missionid, and the first one present
                // wins: incidentid "42" with missionid "7" gives 42. When none is present, the
                // method returns false.
                val nonNullIDs = keysOrdered.mapNotNull { extraBundle.getString(it) }
                val id = nonNullIDs.firstOrNull() ?: return handled

                val params = ConfigurationStore.instance
                val orgId = params.getOrgId()
                val userId = params.getUserId()
                // A value that isn't a whole number becomes -1.
                val incidentId = id.toLongOrNull() ?: -1L

                // Profiles flagged SOS-no-responder skip the responder screen, and handled stays
                // false.
                if (PermissionProfileResolver().isSosNoResponder.not()) {
                    navigators.goToScreen(
                        ScreenNames.RESPONDER,
                        IntentHelper.createIncidentBundle(orgId, userId, incidentId)
                    )
                    handled = true
                }
            }
        }
        return handled
    }

    /**
     * Handles only intents with an action. An active panic wins: it opens PANIC and returns false.
     * The go-to-screen action silences alerts, opens the named screen and returns true; other
     * actions return false.
     */
    private fun onIntentFromNotification(c: Intent?): Boolean {
        // Read the intent action string
        c?.action?.let {
            // If panic is active...
            if (isPanicActive()) {

                // ...always go to panic!
                val screenToUse = ScreenNames.PANIC
                navigators.goToScreen(screenToUse)
                return false
            }

            if (it.isNotEmpty() && it == "com.calvelia.nfresponder.apis.ACTION_GO_TO_SCREEN") {
                val alertModel = AlertModel.instance
                alertModel.silenceAndClear()
                val screenToUse = c.getStringExtra("ScreenNameExtra")

                // An intent launched from a notification also cancels its mission notification 50
                // ms later on the main thread.
                if (c.getBooleanExtra("fromNotificationExtra", false)) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(50L)
                        val missionId =
                            c.getLongExtra("MissionIdExtra", 0L).toInt()
                        notificationsWrapper.cancelMission(missionId.toLong())
                    }
                }
                // Now nav to whatever screen is specified
                if (screenToUse?.let { ScreenNames.valueOf(it) } == ScreenNames.PTT) {
                    // PTT gets ResponderIncident arguments built from EntityId, defaulting to -1,
                    // and ChannelType, defaulting to the group type value.
                    val incidentId = c.getLongExtra("EntityId", -1L)
                    val channelType = c.getStringExtra("ChannelType") ?: Channel.Type.Group.value
                    val discussion = ScreenArguments.ResponderIncident(
                        incidentId,
                        channelType
                    )
                    val bundle = Bundle()
                    bundle.putBundle("arguments", discussion.saveArgsInto(Bundle()))
                    navigators.goToScreen(ScreenNames.PTT, bundle.getBundle("arguments"))
                } else {
                    // Any other named screen, or DASHBOARD when no name is given, opens with
                    // FragmentParamsExtra as its arguments.
                    navigators.goToScreen(
                        screenToUse?.let { ScreenNames.valueOf(it) } ?: ScreenNames.DASHBOARD,
                        c.getBundleExtra("FragmentParamsExtra")
                    )
                }
                return true
            }
        }

        return false
    }

    /**
     * Claims only request code 3141, the code passed to the Play services dialog. A non-OK result
     * triggers a fresh availability check and a toast if services are still unavailable; any
     * result with that code returns true.
     */
    private fun handleGooglePlayResult(requestCode: Int, resultCode: Int): Boolean {
        // Extract the request code
        val handled = requestCode == 3141
        if (!handled) return false
        // Check the result
        if (resultCode != Activity.RESULT_OK) {
            // Not good, let's check again
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                Toast.makeText(this, "Services like location may not be available", Toast.LENGTH_LONG).show()
            }
        }

        return handled
    }

    private fun setupNavigationDrawer(drawer: DrawerLayout) {
        // A new NavigationMenu is built on each call. Its extra callback attaches the panic
        // dialogs with the main progress view, and item picks also close the drawer.
        val navigationView: NavigationView = findViewById(R.id.nav_view)

        NavigationMenu(
            this,
            navigators,
            quotaViewModel,
            zohoViewModel,
        ) {
            PanicDialogs.observePanic(this, this, panicViewModel, findViewById(R.id.mainProgress))
        }.apply {
            bindNavigationMenu(
                navigationView,
                DrawerItemClickListener(drawer)
            )
        }
    }

    /**
     * Show the SOS instructions once, if the org configuration is valid
     * and the navigators ask for them.
     */
    private fun showSosInstructions(orgConfigData: OrgConfigData) {
        // Instructions need a valid org config, the navigators' consent and an unclaimed once-only
        // flag. Because && short-circuits, the flag is claimed last and stays free when the
        // navigators say no.
        if (orgConfigData.isValid) {
            if (navigators.shouldShowInstructions() && sosInstructionsShown.compareAndSet(false, true)) {
                val extBundle = SosInstructionsFragment.createArguments(SosInstructionsFragment.Mode.Intro)

                navigators.goToScreen(ScreenNames.SOS_INSTRUCTION_SCREEN, extBundle)
            }
        }
    }

    /**
     * Sends the activity to the PANIC screen both before and after every panic state change. A
     * reset starts the panic activity from the application context through launchInGlobalScope
     * rather than the activity's scope.
     */
    private class OnPanicStateChange(
        context: Activity,
        private val goToScreenLambda: (ScreenNames) -> Unit
    ) : PanicStateListenerAdapter() {
        /**
         * Resolved from the given activity on first use.
         */
        private val globalContext by lazy { context.applicationContext }

        override fun onBeforeStateChange(oldState: PanicState) {
            goToScreenLambda.invoke(ScreenNames.PANIC)
        }

        override fun onReset() {
            launchInGlobalScope {
                globalContext.startActivity(IntentHelper.createPanicIntent(globalContext))
            }
        }

        override fun onAfterStateChange(oldState: PanicState) {
            goToScreenLambda.invoke(ScreenNames.PANIC)
        }
    }

    /**
     * Reacts to lifecycle shutdown events by finishing the activity; for STARTING_SHUTDOWN_EVENT
     * it first pops the whole back stack when fragments can still be changed.
     */
    private inner class ShutdownListener : LifeCycleRegistrar.Listener {
        override fun onEvent(
            event: LifeCycleRegistrar.ShutdownEvents,
            bundle: Bundle,
            markDone: LifeCycleRegistrar.CompletionLatch
        ) {
            // Runs on the main looper 500 ms after the event. markDone.release() sits outside the
            // try, so the shutdown sequence is released even when popping or finishing throws.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // Other events, or a saved or finishing state, skip the pops but still reach
                    // finish.
                    if (canShowFragments() && event == LifeCycleRegistrar.ShutdownEvents.STARTING_SHUTDOWN_EVENT) {
                        val stackSize = supportFragmentManager.backStackEntryCount
                        for (i in 0 until stackSize) {
                            // popBackStack is asynchronous, so one call per entry, counted up
                            // front, queues a pop for each.
                            supportFragmentManager.popBackStack()
                        }
                    }
                    finish()
                } catch (e: Exception) {
                    // Failures while shutting down are ignored
                }
                markDone.release()
            }, 500L)
        }
    }

    companion object {
        // Hex-format utils
        private fun toHex(bytes: ByteArray): String {
            // Each byte becomes two uppercase hex digits, high nibble first.
            val hexArray = "0123456789ABCDEF".toCharArray()
            val hexChars = CharArray(bytes.size * 2)
            for (i in bytes.indices) {
                // Masking with 0xFF turns a signed byte into 0 to 255: byte -81 becomes 175, which
                // gives A from 175 ushr 4 = 10 and F from 175 and 15 = 15, so "AF".
                val v = bytes[i].toInt() and 0xFF
                hexChars[i * 2] = hexArray[v ushr 4]
                hexChars[i * 2 + 1] = hexArray[v and 0x0F]
            }
            return String(hexChars)
        }
    }
}
