package start

import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.core.SdkManagerImpl
import app.device.AndroidConnectivityMonitor
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.LoginActivity
import com.pelberen.sdk.models.LoginState
import com.pelberen.sdk.receivers.AutoLogoutAlarmReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the seed user `autologout` (its push-to-talk profile: logoutAfter 1 minute) signs in, and the
 * bootstrap signs the push-to-talk SDK in. The user stays idle past logoutAfter, so the server no longer refreshes the
 * session; the auto-logout alarm then goes off (delivered as Android delivers it: nothing in the app schedules it, see
 * the report), the SDK's login recheck finds the session ended, and the app signs the user out to the sign-in screen,
 * where the two-step code user signs in.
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
            var login: Intent? = null
            waitFor("the sign-in screen", 60) { login = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == LoginActivity::class.java.name }; login != null }
            waitFor("logged out at the server", 30) { standIn.logged("/User/LogOut\\S* -> 200") }

            // That sign-in screen hides the password typed; the seed user `twofactor` gets its code screen there, whose
            // New code (after a wrong code) keeps it open with the resent message, and the newest code signs in.
            val legacy = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
            val password = legacy.findViewById<EditText>(R.id.password)
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
            legacy.findViewById<EditText>(R.id.username).setText("twofactor")
            password.setText("Twofactor#2026")
            legacy.findViewById<View>(R.id.login_advanced).performClick()
            legacy.findViewById<EditText>(R.id.customRegionEdit).setText("127.0.0.1:${standIn.httpsPort}")
            waitFor("sign-in enabled", 10) { legacy.findViewById<View>(R.id.login_send_button).isEnabled }
            legacy.findViewById<View>(R.id.login_send_button).performClick()
            val code = { legacy.findViewById<EditText?>(R.id.otpFragmentTextArea) }
            val send = { text: String -> code()!!.setText(text); legacy.findViewById<View>(R.id.otpFragmentSend).performClick() }
            waitFor("the code screen", 30) { code()?.isShown == true }
            // The code screen lies over the form, opaque, its buttons sized; a finger on the form's sign-in button meets the overlay.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            val overlay = legacy.findViewById<View>(R.id.loginOverlayContainer)
            val formButton = legacy.findViewById<View>(R.id.login_send_button)
            val bounds = { v: View -> IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) } }
            var touched = false
            formButton.setOnTouchListener { _, _ -> touched = true; false }
            val centre = bounds(formButton).let { floatArrayOf(it.exactCenterX(), it.exactCenterY()) }
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL).forEach {
                legacy.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, centre[0], centre[1], 0))
            }
            assertFalse(touched)
            assertTrue(bounds(overlay).contains(bounds(formButton)) && overlay.background?.opacity == PixelFormat.OPAQUE)
            val sized = { id: Int -> legacy.findViewById<View>(id).let { it.isShown && it.width > 0 && it.height > 0 && (it as TextView).text.isNotBlank() } }
            assertTrue(sized(R.id.otpFragmentSend) && sized(R.id.otpFragmentCancel))
            send(((standIn.codesFor("twofactor").last().toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
            waitFor("New code offered", 30) { sized(R.id.otpFragmentResend) }
            legacy.findViewById<View>(R.id.otpFragmentResend).performClick()
            val resent = legacy.getString(R.string.otpCodeWasResentToYourPhonePleaseCheckYourMessages)
            waitFor("the resent message", 30) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() == resent } == true }
            assertEquals(2, standIn.codesFor("twofactor").size)
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            assertTrue(code()!!.isShown)
            send(standIn.codesFor("twofactor").last())
            walkToMain(legacy)
        }
    }
}
