package start

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * On the sign-in screen that the app opens after signing a user out, the seed user `expired` is told the password
 * has expired; cancelling that message leaves the form, and the message is not shown again.
 */
@RunWith(RobolectricTestRunner::class)
class ExpiredPasswordCancelTest {

    @Test
    fun cancelledExpiredMessageIsShownOnce() {
        ResponderStandIn().use { standIn ->
            val app = prepareDevice(standIn.httpsPort)
            val legacy = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()
            legacy.findViewById<EditText>(R.id.username).setText("expired")
            legacy.findViewById<EditText>(R.id.password).setText("Expired#2025")
            legacy.findViewById<View>(R.id.login_advanced).performClick()
            legacy.findViewById<EditText>(R.id.customRegionEdit).setText("127.0.0.1:${standIn.httpsPort}")
            waitFor("sign-in enabled", 10) { legacy.findViewById<View>(R.id.login_send_button).isEnabled }
            legacy.findViewById<View>(R.id.login_send_button).performClick()

            val expired = legacy.getString(R.string.password_expired)
            val shown = { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing && shadowOf(it).message?.toString() == expired } }
            waitFor("the expired message", 30) { shown().isNotEmpty() }
            shown().single().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            repeat(10) {
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
                Thread.sleep(200)
            }
            assertEquals(0, shown().size)
        }
    }
}
