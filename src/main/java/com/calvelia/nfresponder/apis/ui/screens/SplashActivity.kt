/*
 * Routes the user from app launch to the right first screen. onCreate waits for the dashboard
 * buttons resource to load; when setup is complete but the general configuration is invalid,
 * configs are reloaded first. checkPanicAndInstallProvider then either opens PanicActivity when an
 * SOS is active, or captures the launch bundle and asks ProviderInstaller to update the security
 * provider. Every install outcome, failure included, leads to startTheApp, which waits briefly and
 * lets selectAndStartTheApp choose sign-in, disclosure, permissions or bootstrap. launchBundle
 * must be set before routing so putLaunchBundle can forward it, and mainScope is cancelled in
 * onDestroy so a pending delayed sign-in launch ends with the activity.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import zs.AppVersionInfo
import zs.VersionReporter
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.features.login.presentation.old.LoginViewModel
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.ui.screens.dashboard.model.DashboardButton
import com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation.DashboardViewModel
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.permissions.PermissionChecker
import app.secure.storage.PreferenceStore
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowCompat
class SplashActivity : AppCompatActivity(), ProviderInstaller.ProviderInstallListener {

    /**
     * Owns the coroutine that delays the sign-in launch, so cancelling it in onDestroy also drops
     * that launch.
     */
    private val mainScope = MainScope()

    private val dashboardViewModel by lazy {
        ViewModelProvider(this).get(DashboardViewModel::class.java)
    }

    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * Query parameters and extras of the launching intent. extractLaunchBundle fills it before any
     * routing, and putLaunchBundle forwards it. It stays null until then.
     */
    private var launchBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        // Enable edge-to-edge mode
        WindowCompat.setDecorFitsSystemWindows(window, false)
        configureSystemBars()

        setContentView(R.layout.activity_splash)

        val mImageView = findViewById<ImageView>(R.id.logoView2)
        mImageView.visibility = if (AppVersionInfo.isSnapPackage(this)) View.VISIBLE else View.GONE

        // If setup is complete but the general config is invalid, configs are reloaded before
        // anything else. On both branches, routing waits until the dashboard buttons have finished
        // loading.
        val initialSetupComplete = LifeCycleShell.isSetupComplete(this)
        if (initialSetupComplete && !ConfigurationStore.getInstance().generalCfg.isValid) {
            refreshAndContinue()
        } else {
            observeDashboardStatus(initialSetupComplete)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super<AppCompatActivity>.onCreateView(name, context, attrs)
    }

    private fun refreshAndContinue() {
        // switchMap starts the dashboard buttons load only after getConfigs emits, so the buttons
        // are built after the config refresh.
        val buttonsResource = loginViewModel.getConfigs().switchMap(::loadDashboardButtons)

        buttonsResource.observe(this) {
            // Success and error both continue, so a failed load never blocks startup, while
            // loading states are ignored. true is passed because this path is only taken when
            // setup is complete. Each further SUCCESS or ERROR emission calls
            // checkPanicAndInstallProvider again.
            when (it.status) {
                Resource.Status.SUCCESS -> checkPanicAndInstallProvider(true)
                Resource.Status.ERROR -> checkPanicAndInstallProvider(true)
                else -> {}
            }
        }
    }

    private fun loadDashboardButtons(useRemoteConfig: Boolean): LiveData<Resource<List<DashboardButton>>> =
            dashboardViewModel.loadDashboardButtonsResource()

    override fun onPostResume() {
        super.onPostResume()
        // onActivityResult sets providerInstallPending after the Play services error dialog
        // returns.
        if (providerInstallPending) {
            // Routing already started in onActivityResult, so the retry does not route again.
            ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {}
                override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {}
            })
        }
        // Cleared on every resume, so the retry runs at most once per dialog result.
        providerInstallPending = false
    }

    override fun onDestroy() {
        mainScope.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        com.applanga.android.Applanga.a(this).inflate(R.menu.menu_splash, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The settings item is consumed without any action.
        return if (item.itemId == R.id.action_settings) true else super.onOptionsItemSelected(item)
    }

    /**
     * isLoginCriteria gates the SOS check. With an SOS active, the activity enters panic mode and
     * finishes, and both the provider install and normal routing are skipped.
     */
    private fun checkPanicAndInstallProvider(isLoginCriteria: Boolean) {
        if (isLoginCriteria) {
            val panic = PanicModel.getOrCreate(this)
            if (panic != null && panic.isInSos()) {
                enterPanicMode()
                finish()
                return
            }
        }
        // The bundle is captured before the asynchronous install, so every later route sees it.
        launchBundle = extractLaunchBundle(intent)
        // The activity is its own listener, so onProviderInstalled or onProviderInstallFailed
        // continues the flow.
        ProviderInstaller.installIfNeededAsync(this, this@SplashActivity)
    }

    private fun selectAndStartTheApp() {
        // Hides the spinner that startTheApp showed just before.
        showProgress(false)
        // When setup is complete, an unaccepted disclosure leads to the disclosure screen.
        // Otherwise a needed location prompt leads to the permissions screen, and if none is
        // needed the user goes to bootstrap. Each intent carries the launch bundle and CLEAR_TOP
        // with SINGLE_TOP.
        if (LifeCycleShell.isSetupComplete(this)) {
            val intent = if (UserDataDisclosureActivity.isDisclosureAccepted(this@SplashActivity)) {
                if (PermissionChecker(this).needsLocationPrompt()) {
                    putLaunchBundle(this, IntentHelper.createPermissionsIntent(this))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                } else {
                    putLaunchBundle(this, IntentHelper.createBootstrapIntent(this))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            } else {
                putLaunchBundle(this, IntentHelper.createUserDataDisclosureIntent(this))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            IntentHelper.setAutoStartEnabled(this, true)
            startActivity(intent)
            finish()
        } else {
            // When setup is not complete, stored preferences are cleared, the version is reported
            // and SignInActivity opens after one second. If the activity is destroyed before then,
            // cancelling mainScope drops that launch.
            PreferenceStore.clearAll(this)
            VersionReporter.reportVersion(this)

            mainScope.launch {
                delay(1000)
                val intent = Intent(
                        this@SplashActivity,
                        SignInActivity::class.java
                )
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                val launchIntent = putLaunchBundle(this@SplashActivity, intent)
                this@SplashActivity.startActivity(launchIntent)
                finish()
            }
        }
    }

    private var providerInstallPending = false

    override fun onProviderInstalled() {
        startTheApp()
    }

    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // Resolvable errors show the Play services dialog with request code 111, which
        // onActivityResult matches. The dialog's cancel callback and any unresolvable error both
        // continue startup without the updated provider.
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
            googleApiAvailability.showErrorDialogFragment(this, errorCode, 111) { onProviderInstallSkipped() }
        } else {
            onProviderInstallSkipped()
        }
    }

    private fun onProviderInstallSkipped() {
        startTheApp()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 111 is the request code given to showErrorDialogFragment. Routing starts at once, and
        // the flag makes onPostResume retry the install.
        if (requestCode == 111) {
            providerInstallPending = true
            startTheApp()
        }
    }

    private fun showProgress(mustShow: Boolean) {
        // The visibility change is run through JobManager.runMain.
        JobManager.runMain {
            this.findViewById<ProgressBar>(R.id.splash_progress)
                    .setVisibility(if (mustShow) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Runs the BOOT lifecycle sequence and makes sure the panic model exists before PanicActivity
     * starts. The caller finishes this activity afterwards.
     */
    private fun enterPanicMode() {
        val bootSequence = LifeCycleShell.getShell().createSequence(
                this, SequenceType.BOOT
        )
        LifeCycleShell.getShell().runSequence(bootSequence)

        val panic = PanicShell.getOrCreate(this)
        panic.ensureModel(this)

        startActivity(
                Intent(this, PanicActivity::class.java)
        )
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A new intent replaces the launch bundle and routes directly, skipping both the SOS check
        // and the provider install.
        launchBundle = extractLaunchBundle(intent)
        startTheApp()
    }

    private fun startTheApp() {
        launchOnMain {
            // Users with setup complete wait 100 ms and others 500 ms before the spinner appears
            // and routing begins.
            val waitms = if (LifeCycleShell.isSetupComplete(this@SplashActivity)) {
                100L
            } else {
                500L
            }
            delay(waitms)

            findViewById<ProgressBar>(R.id.splash_progress).visibility = View.VISIBLE

            selectAndStartTheApp()
        }
    }

    private fun extractLaunchBundle(intent: Intent?): Bundle {
        val launchBundle = Bundle()

        var data: Uri? = null
        var extras: Bundle? = null
        // Intents relaunched from recents are ignored, so an old link or its extras are not
        // replayed.
        if (intent != null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            data = intent.data
            extras = intent.extras
        }

        // Only non-empty query values are kept, and they are lowercased. Extras are added
        // afterwards, so an extra with the same key wins. For example, a=Foo&b= gives a = "foo",
        // and b is dropped.
        if (data != null) {
            for (name in data.queryParameterNames) {
                val value = data.getQueryParameter(name)
                if (value != null && value.isNotEmpty()) {
                    launchBundle.putString(name, value.lowercase())
                }
            }
        }
        if (extras != null) {
            launchBundle.putAll(extras)
        }
        return launchBundle
    }

    private fun configureSystemBars() {
        // Hides both system bars so the splash screen is full-screen.
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Hide the system bars
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        windowInsetsController.setSystemBarsBehavior(2)
    }


    private fun observeDashboardStatus(isLoginCriteria: Boolean) {
        // isLoginCriteria is whether setup was complete in onCreate. When it is false, the SOS
        // check is skipped.
        val buttonsResource = dashboardViewModel.loadDashboardButtonsResource()
        buttonsResource.observe(this) {
            when (it.status) {
                Resource.Status.SUCCESS -> checkPanicAndInstallProvider(isLoginCriteria)
                Resource.Status.ERROR -> checkPanicAndInstallProvider(isLoginCriteria)
                else -> {}
            }
        }
    }

    companion object {
        private fun putLaunchBundle(activity: SplashActivity, intent: Intent): Intent {
            // Adds the bundle under "LaunchBundleExtra" only when it holds at least one entry, so
            // a plain launch sends the intent unchanged.
            return if (activity.launchBundle == null || activity.launchBundle!!.isEmpty()) {
                intent
            } else {
                intent.putExtra("LaunchBundleExtra", activity.launchBundle)
            }
        }
    }
}
