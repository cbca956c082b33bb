package start

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.signin.SignInAction
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.AboutActivity
import com.calvelia.nfresponder.apis.ui.screens.ChangePasswordFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * From the app's start: NEXT with an empty user name leaves the sign-in screen usable (no loading overlay left up);
 * the responder then signs in and walks to the main screen, changes the password from Settings (a mismatch refused
 * first, then stored by the stand-in), and opens About, whose buttons have their texts and whose busy spinner is
 * hidden.
 */
@RunWith(RobolectricTestRunner::class)
class SignInEdgesTest {

    @Test
    fun signInEdgesFromTheStart() {
        ResponderStandIn().use { standIn ->
            prepareDevice(standIn.httpsPort)
            val (activity, viewModel) = openSignIn()

            // NEXT with no user name: the screen stays on the user name step and is not left loading.
            viewModel.step(SignInAction.SubmitUsername)
            assertFalse(viewModel.state.value.uiState.isLoading)
            assertFalse(viewModel.state.value.uiState.usernameSent)

            // The user goes on and signs in.
            viewModel.submitPassword(standIn.httpsPort, "responder", "Responder#2026")
            waitFor("signed in", 30) { viewModel.state.value.uiState.hasLoggedIn }
            val main = walkToMain(activity)

            // Settings' change-password entry, as SettingsFragment asks the main screen for it.
            main.show3(Fragment(), "NavigateToScreenName", Bundle().apply { putString(ScreenNames::class.java.name, "CHANGE_PASSWORD") })
            lateinit var screen: View
            waitFor("change password screen", 30) {
                main.supportFragmentManager.fragments.filterIsInstance<ChangePasswordFragment>().firstOrNull()?.view?.also { screen = it } != null
            }
            screen.findViewById<EditText>(R.id.changePasswordCurrentPass).setText("Responder#2026")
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
            main.show3(Fragment(), "NavigateToAboutScreen", Bundle())
            val about = follow(main) as AboutActivity
            assertEquals(main.getString(R.string.sendLogReport), about.findViewById<Button>(R.id.aboutSendLogReportButton).text.toString())
            assertEquals(main.getString(R.string.tv_sync), about.findViewById<Button>(R.id.aboutSyncButton).text.toString())
            assertEquals(View.GONE, about.findViewById<View>(R.id.aboutBusy).visibility)
        }
    }
}
