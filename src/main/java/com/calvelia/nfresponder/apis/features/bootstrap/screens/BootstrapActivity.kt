/*
 * Shows a full-screen splash layout, then, once the activity is post-created, decides whether
 * channels must load before moving on. A PermissionProfileResolver, fetched lazily from Koin
 * through PermissionResolverProvider, and the stored user details classify the user. Only a
 * registered user triggers ChannelsViewModel.loadChannelList, whose LiveData reaches
 * handleChannelState through ChannelStateObserver. Each path either calls openNextScreen directly
 * or offers it as the error alert's confirm action.
 */
package com.calvelia.nfresponder.apis.features.bootstrap.screens

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.RegistrationStatus
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelState
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelStatus
import com.calvelia.nfresponder.apis.features.channels.ui.ReporterErrorDialog
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import app.incident.ReporterAlert
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

/**
 * Activity that initialises the channel configuration before opening the main screen.
 */
internal class BootstrapActivity : AppCompatActivity(), KoinComponent {
    /**
     * Created through the viewModels delegate, so the same instance is kept across configuration
     * changes of this activity.
     */
    private  val channelsViewModel: ChannelsViewModel by viewModels()

    /**
     * Resolved from Koin on first access, which happens in resolveRegistrationStatus, with no
     * qualifier and no parameters.
     */
    private val permissionsResolver : PermissionProfileResolver by lazy(
        KoinPlatformTools.defaultLazyMode(),
        PermissionResolverProvider(this, null, null)
    )

    private var bundle: Bundle? = null
    /**
     * Assigned in onPostCreate before the channel list is observed, because handleChannelState
     * uses it when showing the error alert.
     */
    private lateinit var channelsHelper: ReporterErrorDialog

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // Lets the layout draw behind the system bars; hiding those bars below makes the splash
        // full screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // 2: transient bars are shown by swipe
        controller.setSystemBarsBehavior(2)

        setContentView(R.layout.activity_splash)
    }

    override fun onCreateView(
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        channelsHelper = ReporterErrorDialog(this)

        // Unregistered and Unauthorized users skip channel loading entirely; only Registered waits
        // for the channel list result.
        when(resolveRegistrationStatus()){
            RegistrationStatus.Unregistered, RegistrationStatus.Unauthorized ->
                openNextScreen()
            // Observed with this activity as lifecycle owner, so results arrive only while it is
            // started.
            RegistrationStatus.Registered ->
                this.channelsViewModel.loadChannelList()
                            .observe(this, ChannelStateObserver(this::handleChannelState))
        }
    }

    private fun handleChannelState(status: ChannelStatus) {
        // Any state other than LoginSuccess shows the error alert with status.reason as extra
        // text; its yes action still calls openNextScreen, so a failed load does not stop the user
        // moving on.
        when(status.channelState) {
            ChannelState.LoginSuccess ->
                openNextScreen()
            else ->
                channelsHelper.showReporterAlert(
                    ReporterAlert(
                        title = R.string.error,
                        body = R.string.channelFailedToInit,
                        yes = R.string.ok,
                        no = R.string.cancel,
                        icon = R.drawable.ic_general_error,
                        hasNoButton = false,
                        hasCloseButton = false,
                        yesAction = { openNextScreen() },
                        extraBody = status.reason
                    )
                )
        }
    }

    private fun resolveRegistrationStatus(): RegistrationStatus {
        val isAllowedToUsePtt = permissionsResolver.isAllowedToUsePtt()

        // Permission is checked first: a user without PTT permission is Unauthorized even when the
        // stored details mark them as an active PTT user.
        return if (!isAllowedToUsePtt) {
            RegistrationStatus.Unauthorized
        } else if (ConfigurationStore.getInstance().userDetails.isPttActiveUser){
            RegistrationStatus.Registered
        } else {
            RegistrationStatus.Unregistered
        }
    }

    /**
     * Opens the main screen and finishes the bootstrap flow.
     */
    private fun openNextScreen() {
        // Here intent is still the activity's launching intent; the local val declared below
        // shadows it from that point on.
        bundle = IntentHelper.getLaunchBundle(intent)

        // Create, populate with intent-data, and open the main screen
       val intent =  IntentHelper
            .createMainNewTaskIntent(this)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        startActivity(IntentHelper.withLaunchBundle(intent, bundle))

       // Removes this activity, so Back from the main screen does not return to the splash.
       finish()
    }

    internal companion object
}
