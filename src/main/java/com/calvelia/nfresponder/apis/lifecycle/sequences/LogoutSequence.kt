/*
 * Tears down a user session in a fixed order. executeInternal reads the kick-out flag and reason
 * from the extras. It then runs a first batch of shutdown steps through a Sequencer backed by a
 * 20-thread pool and waits for them. Next it posts the browser close and shell stop to the main
 * thread, and queues the server logout and connectivity teardown. Last, it wipes preferences,
 * cache, configuration and notifications. The configuration is read before it is wiped, so the
 * logout request still has the server details, user id and org id. onStart shuts down the shared
 * job runners and any pool held from an earlier call.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import alert.sound.AlertSoundManager
import android.content.Context
import android.os.BaseBundle
import android.os.Handler
import android.os.Looper
import app.location3.LocationRequest2
import app.net.download.CacheCleaner
import app.policy2.PolicyRepository
import app.secure.storage.PreferenceStore
import app.state.GlobalUserState
import util.ifNullOrEmpty
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.features.RepoRegistry
import com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.UpsertAggregator
import com.calvelia.nfresponder.apis.model.mission.IncidentDetailsStore
import com.calvelia.nfresponder.apis.model.mission.Query3CachedFetcher
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.model.pushnotifications.PushIncidentBehaviourRules
import com.calvelia.nfresponder.apis.model.pushnotifications.WakeupCallRepository
import com.calvelia.nfresponder.apis.model.pushnotifications.firebase.FirebaseManager
import com.calvelia.nfresponder.apis.model.systemstate.AutoOnSceneEngine
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.BrowserFactory
import com.calvelia.nfresponder.apis.ui.screens.UserDataDisclosureActivity
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.sequencers.Sequencer
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.weltalin.android_sdk.WeltalinServiceController
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Manages the orderly shutdown of the application during a logout process.
 * This sequence is responsible for terminating active services, cleaning up resources,
 * clearing user data, and stopping monitoring mechanisms to ensure a complete and clean exit.
 *
 * @param context The application context, required for accessing system services and resources.
 * @param type The [SequenceType] of this sequence.
 */
class LogoutSequence(context: Context, type: SequenceType) : Sequence(context, type), KoinComponent {

    /**
     * Set from the "KickedOut" extra. When true, logOutFromServer skips the server logout call but
     * still stops listeners and system state.
     */
    private var kickedOut = false
    /**
     * Holds the pool made in executeInternal so that onStart can shut it down and drop it.
     */
    private var executor: ExecutorService? = null
    /**
     * Holds the "LogoutReason" extra, or "Unspecified" when that extra is missing or empty.
     */
    private var logoutReason = ""

    /**
     * The shell stop is only posted to the main thread, while the location release runs at once on
     * the calling thread, so the two can finish in either order.
     */
    private fun stopLocationAndShell() {
        postToMain { stopShellService(this) }
        LocationRequest2.release(context)
    }

    private fun resetGlobalState(sequence: LogoutSequence) {
        sequence.globalUserState.resetState()
    }

    /**
     * Blocks the sequencer worker thread until the suspending RepoRegistry shutdown returns.
     */
    private fun shutdownRepos() { runBlocking { RepoRegistry.shutdown() } }

    private fun sendLogoutRequest(sequence: LogoutSequence ,store: ConfigurationStore) {
        sequence.logOutFromServer(store)
    }

    private fun stopConnectivityMonitoring(sequence: LogoutSequence) {
        CommunicationMonitor.resetMonitor()
        NetworkConnectivityManager.release(sequence.context)
    }

    //==========================================================================
    //  TASK EXECUTION
    //==========================================================================

    override fun onStart() {
        // Stops the shared coroutine and job runners so that no queued background work keeps
        // acting on the session being torn down.
        JMCoroutines.shutdown()
        JobManager.shutdown()

        // The safe call makes this a no-op when no pool is held.
        executor?.shutdown()
        executor = null
    }

    override suspend fun executeInternal() {
        // Assign a tag for logging/debugging purposes.
        tag = "LogoutSequence"

        // Clears bracing on the live panic model, if one exists, before the PanicCluster step
        // shuts the model down.
        PanicModel.current?.setBracing(false)
        UpsertAggregator.shutdown()

        // Extract the kick-out flag and logout reason from the extras
        val bundle: BaseBundle? = extras
        // A null bundle falls back to false, so the server logout is sent.
        kickedOut = bundle?.getBoolean("KickedOut", false) ?: false
        logoutReason = bundle?.getString("LogoutReason").ifNullOrEmpty("Unspecified")

        // Setup executor for sequencer
        val service = Executors.newFixedThreadPool(20)
        // Kept in the field so that a later onStart can shut it down.
        executor = service

        // Initialize the sequence of shutdown tasks, backed by the fixed thread pool.
        val sequence = Sequencer("Logout", this.tag).apply { executor = service }

        // This step only submits two more tasks to the same pool and returns at once. submitAll
        // therefore does not wait for the shutdown push or the wake-up call clearing.
        sequence.enqueue("DispatchShutDownPush") { dispatchShutDownPush(service, this) }
        sequence.enqueue("VideoShutdown") { stopVideo(this) }
        sequence.enqueue("PanicCluster") { shutdownPanicCluster() }
        sequence.enqueue("AutoOnScene") { releaseAutoOnScene(this) }
        sequence.enqueue("ShutdownAlertController") { shutdownAlerts() }
        sequence.enqueue("ShutdownCurtains") { shutdownCurtains() }
        sequence.enqueue("ClearGlobalUserState") { resetGlobalState(this) }
        sequence.enqueue("Policies") { shutdownRepos() }

        // An exception anywhere in this block skips the rest of the block. Execution still goes on
        // to the query cache reset, the server logout and the wipes below.
        try  {
            policyRepository.reset()

            // Wait for the above actions to complete before proceeding.
            sequence.submitAll().awaitAll()

            // The browser close is only posted to the main thread, so it may still be pending when
            // the wipes at the end of executeInternal run.
            closeBrowserSafely()
            stopLocationAndShell()
            IncommunicadoManager.clearState(context)
        } catch (_: Exception) { }

        // Clear Query cache
        Query3CachedFetcher.reset()

        // Grab the configuration before it is wiped
        val cfg = ConfigurationStore.getInstance()

        // Uses the configuration captured above, so ConfigurationStore.wipeOut further down does
        // not take away the server details, user id or org id.
        sequence.enqueue("LogOutFromServer") { sendLogoutRequest(this, cfg) }
        sequence.enqueue("CommunicationMonitor") { stopConnectivityMonitoring(this) }

        // The wipes below are reached only after this call returns.
        sequence.runPending()

        CallbackRegistry.clearAll()
        PreferenceStore.clearAll(context)
        CacheCleaner(context).clearCache()
        // Runs after the logout request is queued, which is why cfg was captured earlier.
        ConfigurationStore.wipeOut(context)
        NotificationsWrapper.cancelMission(context)
        UserDataDisclosureActivity.resetDisclosure(context)
        WeltalinServiceController.stopDataCollection(context, null)
    }

    //==========================================================================
    //  HELPER METHODS (ASYNC)
    //==========================================================================

    private fun dispatchShutDownPush(executor: ExecutorService, sequence: LogoutSequence) {
        // Submit both tasks to the executor.
        executor.submit { sendShutDownPush(sequence) }
        // Both futures are dropped, so a failure in either task is not reported back to the
        // sequencer.
        executor.submit { releaseWakeupCalls() }
    }
    private fun sendShutDownPush(sequence: LogoutSequence) {
        FirebaseManager.shutdown(sequence.context)
    }

    private fun releaseWakeupCalls() {
        WakeupCallRepository.clearWakeupCalls()
    }

    private fun stopVideo(sequence: LogoutSequence) {
        VideoController.releaseVideo(sequence.context)
    }

    /**
     * EscortModel.shutdown is launched on the main thread, so it can run after PanicShell.release
     * and PanicModel.shutdown have already finished.
     */
    private fun shutdownPanicCluster() {
        PushIncidentBehaviourRules.clear()
        CountDownPanicHandler.unregisterAll()

        launchOnMain { EscortModel.shutdown() }

        PanicShell.release()

        PanicModel.shutdown()
    }

    private fun releaseAutoOnScene(sequence: LogoutSequence) {
        // getOrCreate is called first, so if no engine exists yet, one is made just to be
        // released.
        AutoOnSceneEngine.release(AutoOnSceneEngine.getOrCreate(sequence.context))
    }

    private fun shutdownAlerts() {
        AlertSoundManager.getOrCreateInstance().release()
    }

    private fun shutdownCurtains() { MusScreensModel.shutdown() }

    //==========================================================================
    //  LOGOUT, STOPPERS & CLEANERS
    //==========================================================================

    private fun stopShellService(sequence: LogoutSequence) {
        // The service is torn down by sending it ACTION_DESTROY through startService rather than
        // by stopping it directly.
        ShellService.startService(sequence.context, ShellService.ACTION_DESTROY)
    }

    private fun closeBrowserSafely() {
        postToMain { closeBrowser(this) }
    }

    /**
     * Any Throwable from creating, clearing or destroying the browser is swallowed, Errors
     * included.
     */
    private fun closeBrowser(sequence: LogoutSequence) {
        try {
            val browser = BrowserFactory.createBrowser(sequence.context, null)
            browser.clearStorage()
            browser.destroy()
        } catch (_: Throwable) { }
    }

    /**
     * Bound to the main looper, so every task passed to postToMain runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun postToMain(task: () -> Unit) {
        // The wrapper catches Exceptions so that a failing task does not crash the main thread;
        // Errors still propagate.
        mainHandler.post { runSafely (task) }
    }

    private fun runSafely(function: () -> Unit) {
        try {
            function()
        } catch (_: Exception) {}
    }

    /**
     * The listener removal and SystemState.stop run even for a kicked-out user; only the network
     * logout is conditional.
     */
    private fun logOutFromServer(configurationStore: ConfigurationStore) {
        IncidentDetailsStore.unregisterListeners()
        SystemState.stop(context)

        // A kicked-out user is not logged out at the server.
        if (!kickedOut) {
            val authentication = Authentication(context)
            // The store passed in here is the instance captured before the wipe in
            // executeInternal.
            authentication.sendLogout(configurationStore.getServerDetails(), configurationStore.userId, configurationStore.orgId)
        }
    }

    /**
     * Resolved lazily by Koin on first access, which is policyRepository.reset() in
     * executeInternal.
     */
    private val policyRepository by inject<PolicyRepository>()
    private val globalUserState by inject<GlobalUserState>()
}
