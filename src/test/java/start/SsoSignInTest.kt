package start

import app.signin.SignInAction
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start, the seed user `sso` (login provider 3) goes through the sign-in screen's single sign-on: the
 * screen starts MSAL (its stand-in) with the configuration the provider answer carries, the user signs in on the
 * prompt, and the ID token it hands the app signs in at the stand-in's token call (grant_type=msal); the sign-in
 * screen goes on to the screens after it, through to the main screen. (The MSAL result reaches the screen's own view
 * model, so the outcome is read from the app, not from the view model the test submits the user name on.)
 */
@RunWith(RobolectricTestRunner::class)
class SsoSignInTest {

    @Test
    fun ssoUserSignsInThroughMsal() {
        ResponderStandIn().use { standIn ->
            prepareDevice(standIn.httpsPort)
            val (activity, signIn) = openSignIn()
            System.setProperty("msal.account", "sso")
            signIn.step(SignInAction.UsernameChanged("sso"))
            signIn.step(SignInAction.ToggleRememberMe)
            signIn.step(SignInAction.ServerUriChanged("127.0.0.1:${standIn.httpsPort}"))
            signIn.step(SignInAction.SubmitUsername)
            walkToMain(activity)
            assertEquals("sso", ConfigurationStore.getInstance().userDetails.userName)
            assertTrue(standIn.logged("POST /api/\\S*/OAuth/AccessToken -> 200"))
        }
    }
}
