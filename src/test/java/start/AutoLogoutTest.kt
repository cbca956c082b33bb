package start

import android.content.Intent
import app.core.SdkManagerImpl
import app.device.AndroidConnectivityMonitor
import com.calvelia.nfresponder.apis.ui.screens.LoginActivity
import com.pelberen.sdk.models.LoginState
import com.pelberen.sdk.receivers.AutoLogoutAlarmReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the seed user `autologout` (its push-to-talk profile: logoutAfter 1 minute) signs in, and the
 * bootstrap signs the push-to-talk SDK in. The user stays idle past logoutAfter, so the server no longer refreshes the
 * session; the auto-logout alarm then goes off (delivered as Android delivers it: nothing in the app schedules it, see
 * the report), the SDK's login recheck finds the session ended, and the app signs the user out to the sign-in screen.
 */
@RunWith(RobolectricTestRunner::class)
class AutoLogoutTest {

    @Test
    fun idleUserIsSignedOut() {
        ResponderStandIn().use { standIn ->
            val app = prepareDevice(standIn.httpsPort)
            networkUp(app)
            val (activity, signIn) = openSignIn()
            signIn.submitPassword(standIn.httpsPort, "autologout", "Autologout#2026")
            waitFor("signed in", 30) { signIn.state.value.uiState.hasLoggedIn }
            walkToMain(activity)

            val sdk = SdkManagerImpl.getInstance(app)
            waitFor("SDK signed in", 60) { sdk.loginService?.loginState == LoginState.LoginSuccess }
            val signedInToPtt = System.currentTimeMillis()
            networkUp(app)
            waitFor("network seen by the SDK", 10) { AndroidConnectivityMonitor.getInstance(app).connected == true }

            // Idle past logoutAfter; then the alarm goes off and the SDK rechecks the login (10 to 60 s later).
            Thread.sleep(maxOf(0, signedInToPtt + 62_000 - System.currentTimeMillis()))
            while (shadowOf(app).nextStartedActivity != null) continue
            app.sendBroadcast(Intent(app, AutoLogoutAlarmReceiver::class.java))
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            waitFor("the sign-in screen", 60) { shadowOf(app).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
            waitFor("logged out at the server", 30) { standIn.logged("/User/LogOut\\S* -> 200") }
        }
    }
}
