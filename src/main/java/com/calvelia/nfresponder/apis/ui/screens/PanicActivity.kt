/*
 * Hosts the full-screen portrait panic flow, switching between a countdown fragment and a panic
 * state fragment as the shared panic model changes state. While the activity is resumed, a
 * listener on the model routes every transition into showFragment. showFragment maps the state to
 * a screen, replaces the fragment only when the screen differs, and finishes the activity when no
 * screen applies. Fragments send string action requests back through FragmentActionHandler, which
 * drives video on the PanicShell or closes the activity. A network listener registered in onCreate
 * stops video and shows a one-off error dialog while the server is unreachable, and re-requests
 * video when it returns.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.localization.LocalizedStrings
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.sos.presentation.SosViewModel
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.communication.ConnectivityStatus
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.model.panic.PanicState
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel
import panic2.PanicStateListenerAdapter
import permissions.PermissionState

/***
 *   PanicActivity
 *   ----------
 *   Portrait activity that shows the panic countdown or the panic state fragment
 *   according to the current panic state.
 *
 */
class PanicActivity : AppCompatActivity() {

    /* Static data */
    companion object{

        /**
         * Marks the launch so that onCreate tries to start a countdown on the panic model.
         */
        fun createCountdownBundle(): Bundle {
            return Bundle().apply {
                putString("BeginWith", "Countdown")
            }
        }

        fun createIntent(context: Context, parametersBundle: Bundle, newTask: Boolean): Intent {
            return Intent(context, PanicActivity::class.java).also {
                it.putExtra("ParametersBundle", parametersBundle)
                // With newTask, NEW_TASK plus SINGLE_TOP reuses an instance already on top, which
                // then receives onNewIntent instead of being recreated; otherwise CLEAR_TOP
                // removes activities stacked above an existing instance.
                it.flags = if (newTask) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP else Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }

    enum class Screen {
        NONE, COUNTDOWN, PANIC
    }

    /* Members */
    private var currentScreen: Screen? = null
    private val stateListener = PanicStateListener()
    private val fragmentListener = FragmentActionHandler(this)         // Handler for action requests coming from fragments
    /**
     * The model is fetched on first access, which is onCreate when a countdown bundle is passed,
     * otherwise onResume.
     */
    private val panicModelLazy = lazy { createPanicModel(this) }
    private val sosViewModelLazy: Lazy<SosViewModel?> = lazy(LazyThreadSafetyMode.NONE) { getViewModel<SosViewModel>() }
    private val panicModelInstance: PanicModel? get() = panicModelLazy.value    // Current panic model
    private val resumed = AtomicBoolean(false)

    /* Event handling */
    //------------------------------------------------------------------------------------------------------------------
    private inner class PanicStateListener : PanicStateListenerAdapter() {  // Class to respond to panic state transitions from panic model

        // Always shows the countdown whatever the old state was, since a transition is starting.
        override fun onBeforeStateChange(oldState: PanicState) {
            onStateChanged(PanicState.COUNTDOWN)            // Show the countdown screen
        }

        // Passes the model's current state rather than a fixed one, so the screen follows wherever
        // the exit landed.
        override fun onStateExited(oldState: PanicState) {
            onStateChanged(panicModelInstance?.state)
        }

        override fun onIncidentChanged(incidentId: Long) {
            onStateChanged(PanicState.PANIC)    // Incident data received for beginning of session
        }

        override fun onAfterStateChange(oldState: PanicState) {
            onStateChanged(PanicState.PANIC)
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private class FragmentActionHandler(private val activity: Activity) : FragmentLauncher {  // Class to respond to any action requests coming from panic-related fragments

        /**
         * Unknown types are ignored; both dismiss types simply finish the activity.
         */
        override fun onFragmentInteraction(fragment: Fragment, type: String, arguments: Bundle?) {
            when (type) {
                "StartVideo" -> {
                    PanicShell.getOrCreate(activity).requestVideo(true)
                }
                "StopVideo" -> {
                    PanicShell.getOrCreate(activity).stopVideoByUser(true)
                }
                "FlipCamera" -> {
                    PanicShell.getOrCreate(activity).cancelVideo()
                }
                "ApprovedDismiss", "CountdownDismissed" -> {
                    activity.finish()
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Network state gauge
    private inner class NetworkGauge : CommunicationMonitor.StatusListener {
        var dialog: AlertDialog? = null

        /**
         * Reachable server: close any error dialog, then ask for video again (not as a user
         * command). Anything else: stop video (not by the user) and show the dialog.
         */
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            var now2send2 = false
            if (status == ConnectivityStatus.SERVER_REACHABLE) {
                // Dialog work runs on the main dispatcher in lifecycleScope, so it is cancelled
                // once the activity is destroyed.
                lifecycleScope.launch(Dispatchers.Main) {
                    try {
                        dialog?.dismiss()
                        dialog = null
                    } catch (ex: Exception) { /* ignore*/ }               }
                now2send2 = true
            } else {
                PanicShell.getOrCreate(this@PanicActivity).stopVideoByUser(false)
                lifecycleScope.launch(Dispatchers.Main) {
                    try {
                        // Keeps repeated outage events from stacking several dialogs.
                        if (dialog?.isShowing == true) return@launch
                        dialog = com.applanga.android.Applanga.setPositiveButton(
                            AlertDialog.Builder(this@PanicActivity)
                                .setMessage(LocalizedStrings.getStringFromContext(R.string.sosConnectionError))
                                .setTitle(LocalizedStrings.getStringFromContext(R.string.connectionError)),
                            android.R.string.ok
                        ) { _, _ -> }
                            .setOnDismissListener { dialog = null }
                            .create()
                        dialog?.show()
                    } catch (ex: Exception) { /* ignore*/ }
                }
            }
            if (now2send2) PanicShell.getOrCreate(this@PanicActivity).requestVideo(false)
        }

    }
    private val networkGauge = NetworkGauge()

    //------------------------------------------------------------------------------------------------------------------
    private fun mapStateToScreen(state: PanicState?): Screen {   // Determine what screen will be in effect for a given state
        // Example: MOVING_TO_ROUTINE still shows the panic screen, BRACING_FOR_PANIC shows the
        // countdown, and null or any other state gives NONE, which makes showFragment finish the
        // activity.
        return when (state) {
            PanicState.PANIC, PanicState.MOVING_TO_ROUTINE -> Screen.PANIC
            PanicState.COUNTDOWN, PanicState.MOVING_TO_PANIC, PanicState.BRACING_FOR_PANIC -> Screen.COUNTDOWN
            else -> Screen.NONE
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private fun showFragment(_state: PanicState?) {// Depict the appropriate fragment for the current state

        lifecycleScope.launch (Dispatchers.Main) {
            // A null argument means "use whatever state the model holds now".
            val state = _state ?: panicModelInstance?.state
            val newScreen = mapStateToScreen(state)
            // Repeated events for the same screen, such as onIncidentChanged and
            // onAfterStateChange both asking for PANIC, do not rebuild the fragment.
            if (newScreen == currentScreen) return@launch    // No more work to do
            if (isFinishing) return@launch
            val (frag, tag) = when {
                // Being in SOS forces the panic fragment even when the state alone would map to
                // the countdown.
                panicModelInstance?.isInSos() == true || newScreen == Screen.PANIC -> PanicStateFragment() to "PanicFragmentTag"
                // BRACING_FOR_PANIC puts the countdown fragment into brace mode; COUNTDOWN and
                // MOVING_TO_PANIC use normal mode.
                newScreen == Screen.COUNTDOWN -> PanicCountdownFragment()
                    .withMode(
                        if (state == PanicState.BRACING_FOR_PANIC)
                            PanicCountdownFragment.Mode.BRACE
                        else
                            PanicCountdownFragment.Mode.NORMAL
                    ) to "CountdownFragmentTag"
                else -> {
                    // NONE means there is nothing to show, so the activity closes itself.
                    finish()
                    return@launch
                }
            }
            // Stays null when the transaction fails, so the screen is retried next time
            var shownScreen: Screen? = null
            try {
                @Suppress("DEPRECATION")
                supportFragmentManager.beginTransaction()
                    .replace(R.id.panicMasterLayout, frag, tag)
                    .commit()
                // The fragment gets the state name, or "NoState" when the state is null, and only
                // a weak reference to the action handler.
                frag.setCustomArgs(state?.name ?: "NoState", WeakReference(fragmentListener))
                shownScreen = newScreen
            } catch (ex: Exception) { /* ignore*/}
            // Runs even after a failure, resetting currentScreen to null so that the next event
            // does not match it and retries the replace.
            currentScreen = shownScreen
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private fun onStateChanged(state: PanicState?) {
        showFragment(state)
    }

    private fun createPanicModel(activity: PanicActivity): PanicModel? {
        return PanicModel.getOrCreate(activity)
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    /**
     * Back is swallowed; the screen closes only through fragment dismiss actions or a state that
     * maps to no screen.
     */
    override fun onBackPressed() {
        // ignore
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        resumed.set(false)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.panic_activity_layout)

        // See what parameters were passed
        var parametersBundle: Bundle? = null
        var countdownAlreadyPassed = false

        if (intent != null) {
            parametersBundle = intent.getBundleExtra("ParametersBundle")
            if (parametersBundle?.getString("BeginWith") == "Countdown") {
                // A false or null result (including a missing model) means the countdown could not
                // start, so the activity closes at once.
                countdownAlreadyPassed = panicModelInstance?.startCountdown() != true
                if (countdownAlreadyPassed) {
                    finish()
                }
            }
        }

        // The network listener and the PanicShell activity link set up here are both undone in
        // onDestroy.
        NotificationsWrapper.onActivityCreated(this)

        // Gauge network issues if any.
        CommunicationMonitor.registerStatusListener(networkGauge)  // Set up network status gauge

        // Advise the panic shell that we are here.
        PanicShell.getOrCreate(this).setActivity(this)
    }

    //------------------------------------------------------------------------------------------------------------------
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    //------------------------------------------------------------------------------------------------------------------
    override fun onDestroy() {
        // Undoes the registrations made in onCreate, so neither the shell nor the monitor keeps
        // calling into a destroyed activity.
        PanicShell.getOrCreate(this).clearActivity()
        CommunicationMonitor.unregisterStatusListener(networkGauge)
        super.onDestroy()
    }

    //------------------------------------------------------------------------------------------------------------------
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current; the parameters bundle is still read only in onCreate, so a new
        // intent does not start a countdown.
        setIntent(intent)
    }

    //------------------------------------------------------------------------------------------------------------------
    override fun onPause() {
        super.onPause()
        // Paired with addStateListener in onResume, so transitions are handled only while the
        // activity is in the foreground.
        panicModelInstance?.removeStateListener(stateListener)

    }

    //------------------------------------------------------------------------------------------------------------------
    override fun onResume() {
        super.onResume()

        panicModelInstance?.addStateListener(stateListener)
        // Catches up on any transition missed while paused, because the listener was detached.
        onStateChanged(panicModelInstance?.state)

        // Not a user command, matching the automatic request the network listener makes when the
        // server becomes reachable.
        PanicShell.getOrCreate(context = this).requestVideo(byUserCommand = false)    // notify panic shell for possible video capture

    }

    //------------------------------------------------------------------------------------------------------------------
    override fun onStart() {
        super.onStart()
        // Matched by onActivityStopped in onStop.
        PermissionState.onActivityStarted()
    }

    //------------------------------------------------------------------------------------------------------------------
    override fun onStop() {
        super.onStop()
        PermissionState.onActivityStopped()
    }
}
