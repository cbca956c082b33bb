package start

import androidx.lifecycle.SavedStateHandle
import app.snackbar.SnackbarMessage
import app.snackbar.SnackbarStateHolder
import app.twofactor.TwoFactorEvent
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.login.presentation.twofactor.TwoFactorAuthViewModel
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.resources.StringResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the seed user `twofactor` signs in with the password; the stand-in asks for a second factor
 * and writes the code to its outbox. On the code screen (its view model made with the arguments its route carries),
 * a wrong code is refused and the issued one signs the user in, through to the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class TwoFactorTest {

    @Test
    fun secondFactorSignsIn() {
        ResponderStandIn().use { standIn ->
            prepareDevice(standIn.httpsPort)
            val (activity, signIn) = openSignIn()
            val routes = routesOf(activity)
            val koin = GlobalContext.get()
            val popups = koin.get<SnackbarStateHolder>()
            signIn.submitPassword(standIn.httpsPort, "twofactor", "Twofactor#2026")
            val codeScreen = activity.observe(koin.get<TwoFactorAuthViewModel> { parametersOf(SavedStateHandle(awaitRoute(routes, "authUrl").args)) })
            val code = Regex("sign-in code for twofactor <[^>]*>: (\\d{6})").find(File(standIn.data, "outbox.log").readText())!!.groupValues[1]

            codeScreen.actionSubmitter(TwoFactorEvent.CodeValueChanged(((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))); idle()
            codeScreen.actionSubmitter(TwoFactorEvent.SendClicked); idle()
            waitFor("wrong code refused", 30) { (popups.state.value as? SnackbarMessage.InfoMessage)?.message == StringResource(R.string.twoPhaseCodeIsWrong) }
            assertFalse(codeScreen.state.value.uiState.hasLoggedIn)

            codeScreen.actionSubmitter(TwoFactorEvent.CodeValueChanged(code)); idle()
            codeScreen.actionSubmitter(TwoFactorEvent.SendClicked); idle()
            waitFor("signed in", 30) { codeScreen.state.value.uiState.hasLoggedIn }
            walkToMain(activity)
            assertEquals("twofactor", ConfigurationStore.getInstance().userDetails.userName)
        }
    }

    private fun idle() = ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}
