package start

import android.graphics.PixelFormat
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.fragment.app.Fragment
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.ui.screens.AboutActivity
import com.calvelia.nfresponder.apis.ui.screens.ChangePasswordFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import loadstate.ScreenStateHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * From the app's start, on the sign-in screen's own fields and buttons: NEXT with an empty user name leaves the screen
 * usable (no loading overlay left up); the single sign-on user cancels the sign-in prompt, signs in with the password
 * instead (the field shown for it) and walks to the main screen, changes the password from Settings (a mismatch
 * refused first, then stored by the stand-in), and opens About, whose buttons have their texts and whose busy spinner
 * is hidden.
 */
@RunWith(RobolectricTestRunner::class)
class SignInEdgesTest {

    @Test
    fun signInEdgesFromTheStart() {
        ResponderStandIn().use { standIn ->
            prepareDevice(standIn.httpsPort)
            val activity = AppStart.launch() as SignInActivity

            // NEXT with no user name: the screen stays on the user name step and is not left loading.
            press(activity, "NEXT")
            assertTrue(nodes(activity).any { "Username" in it.texts() })
            assertFalse(nodes(activity).any { it.config.contains(SemanticsProperties.ProgressBarRangeInfo) })

            // The single sign-on user `sso` cancels the sign-in prompt (MSAL's stand-in, with no account to sign in):
            // the standard login it proceeds to shows the password field, and the password signs in.
            System.clearProperty("msal.account")
            type(activity, "Username", "sso")
            press(activity, "ADVANCED")
            type(activity, "Server IP Address", "127.0.0.1:${standIn.httpsPort}")
            press(activity, "NEXT")
            type(activity, "Password", "Sso#2026")
            assertTrue("single sign-on on", GlobalContext.get().get<ScreenStateHolder>().state.value.isEnabled)
            press(activity, "SIGN IN")
            val main = walkToMain(activity)

            // Settings' change-password entry, as SettingsFragment asks the main screen for it.
            main.onFragmentInteraction(Fragment(), "NavigateToScreenName", Bundle().apply { putString(ScreenNames::class.java.name, "CHANGE_PASSWORD") })
            lateinit var screen: View
            waitFor("change password screen", 30) {
                main.supportFragmentManager.fragments.filterIsInstance<ChangePasswordFragment>().firstOrNull()?.view?.also { screen = it } != null
            }
            assertEquals("hides the screen below", PixelFormat.OPAQUE, screen.background?.opacity)
            screen.findViewById<EditText>(R.id.changePasswordCurrentPass).setText("Sso#2026")
            screen.findViewById<EditText>(R.id.changePasswordNewPass).setText("Kestrel#Harbour2027")
            screen.findViewById<EditText>(R.id.changePasswordVerifyPass).setText("Kestrel#Harbour2028")
            screen.findViewById<Button>(R.id.changePasswordButton).performClick()
            waitFor("mismatch refused", 10) { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertFalse(standIn.logged("User/ChangePassword"))
            ShadowDialog.getLatestDialog().dismiss()

            screen.findViewById<EditText>(R.id.changePasswordVerifyPass).setText("Kestrel#Harbour2027")
            screen.findViewById<Button>(R.id.changePasswordButton).performClick()
            waitFor("password changed", 30) { ShadowToast.getTextOfLatestToast() == main.getString(R.string.passwordChangedSuccessfully) }
            assertTrue(standIn.logged("POST \\S*/User/ChangePassword/json/1001/1001\\S* -> 200"))

            // About, as Settings' entry asks the main screen for it.
            main.onFragmentInteraction(Fragment(), "NavigateToAboutScreen", Bundle())
            val about = follow(main) as AboutActivity
            assertEquals(main.getString(R.string.sendLogReport), about.findViewById<Button>(R.id.aboutSendLogReportButton).text.toString())
            assertEquals(main.getString(R.string.tv_sync), about.findViewById<Button>(R.id.aboutSyncButton).text.toString())
            assertEquals(View.GONE, about.findViewById<View>(R.id.aboutBusy).visibility)
        }
    }
}
