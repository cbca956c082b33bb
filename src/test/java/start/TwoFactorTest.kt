package start

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import app.snackbar.SnackbarMessage
import app.snackbar.SnackbarStateHolder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.resources.StringResource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the seed user `twofactor` signs in with the password; the stand-in asks for a second factor
 * and writes the code to its outbox. On the code screen, as the sign-in screen navigates to it: a wrong code is
 * refused; when the countdown reaches 0, RESEND CODE signs in again with the password the route carried (a '#' in it),
 * a new code is issued, and the newest code signs the user in, through to the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class TwoFactorTest {

    @Test
    fun secondFactorSignsIn() {
        ResponderStandIn().use { standIn ->
            prepareDevice(standIn.httpsPort)
            val (activity, signIn) = openSignIn()
            val popups = GlobalContext.get().get<SnackbarStateHolder>()
            signIn.submitPassword(standIn.httpsPort, "twofactor", "Twofactor#2026")
            val codes = { standIn.codesFor("twofactor") }
            val send = activity.getString(R.string.tv_send).uppercase()
            node(activity, send)
            val code = codes().single()

            enterCode(activity, ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
            press(activity, send)
            waitFor("wrong code refused", 30) { (popups.state.value as? SnackbarMessage.InfoMessage)?.message == StringResource(R.string.twoPhaseCodeIsWrong) }

            // The countdown runs out; RESEND CODE issues a new code, which signs in.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            press(activity, activity.getString(R.string.tv_resend_code, "0").uppercase())
            waitFor("a new code", 30) { codes().size == 2 }
            enterCode(activity, codes().last())
            press(activity, send)
            walkToMain(activity)
            assertEquals("twofactor", ConfigurationStore.getInstance().userDetails.userName)
        }
    }

    /** The code typed into the code screen's field (its only text field, once the sign-in screen has gone). */
    private fun enterCode(activity: SignInActivity, code: String) {
        waitFor("the code field", 30) { nodes(activity).count { SemanticsActions.SetText in it.config } == 1 }
        nodes(activity).single { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(code))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    }
}
