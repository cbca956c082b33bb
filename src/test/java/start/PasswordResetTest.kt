package start

import androidx.lifecycle.SavedStateHandle
import app.password.reset.ResetPassAction
import app.forgotpass.ForgotPassAction
import app.signin.SignInAction
import app.snackbar.SnackbarMessage
import app.snackbar.SnackbarStateHolder
import com.calvelia.nfresponder.apis.features.login.presentation.forgot.ForgotPassViewModel
import com.calvelia.nfresponder.apis.features.login.presentation.newpass.ResetPassViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * From the app's start, on the sign-in screen's view models (each screen's own, made with the arguments its route
 * carries, as the navigation host makes them): the seed user `expired` is told the password has expired and, through
 * the message's reset action and the new-password screen, sets a new one; then `responder` forgets the password,
 * asks for a code (the stand-in writes it to its outbox), enters it on the code screen, sets a new password and signs
 * in with it.
 */
@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {

    @Test
    fun expiredAndForgottenPasswordsAreReset() {
        ResponderStandIn().use { standIn ->
            prepareDevice(standIn.httpsPort)
            val (activity, signIn) = openSignIn()
            val routes = routesOf(activity)
            val koin = GlobalContext.get()
            val popups = koin.get<SnackbarStateHolder>()

            // The expired password: the screen offers the reset, which opens the new-password screen.
            signIn.submitPassword(standIn.httpsPort, "expired", "Expired#2025")
            waitFor("password expired message", 30) { popups.state.value is SnackbarMessage.ActionMessage }
            (popups.state.value as SnackbarMessage.ActionMessage).action()
            val newPass = activity.observe(koin.get<ResetPassViewModel> { parametersOf(SavedStateHandle(awaitRoute(routes, "accessToken").args)) })
            // A short one is refused, in words.
            newPass.actionSubmitter(ResetPassAction.NewPasswordChanged("Ab#1")); idle()
            val tooShort = activity.getString(newPass.state.value.uiState.newPass.error!!)
            assertFalse(tooShort, tooShort.contains("%"))
            setNewPassword(newPass, "Heron#Quay2027")
            waitFor("new password stored", 30) { standIn.logged("POST \\S*/User/ResetPassword/json/-1/-1\\S* -> 200") }
            assertFalse(Regex("\"UserName\": \"expired\"[^}]*\"PasswordExpired\"").containsMatchIn(standIn.state()))

            // The forgotten password: a code is sent, entered, and a new password set; it then signs in.
            signIn.step(SignInAction.UsernameChanged("responder"))
            signIn.step(SignInAction.ForgotPassword)
            val codeScreen = activity.observe(koin.get<ForgotPassViewModel> { parametersOf(SavedStateHandle(awaitRoute(routes, "domainArg").args)) })
            val code = Regex("reset key for responder <[^>]*>: (\\d{6})").find(File(standIn.data, "outbox.log").readText())!!.groupValues[1]
            codeScreen.actionSubmitter(ForgotPassAction.CodeValueChange(code)); idle()
            codeScreen.actionSubmitter(ForgotPassAction.NextClicked); idle()
            setNewPassword(activity.observe(koin.get<ResetPassViewModel> { parametersOf(SavedStateHandle(awaitRoute(routes, "accessToken").args)) }), "Plover#Marsh2027")
            waitFor("second new password stored", 30) { Regex("User/ResetPassword\\S* -> 200[\\s\\S]*User/ResetPassword\\S* -> 200").containsMatchIn(standIn.log.readText()) }

            signIn.step(SignInAction.PasswordChanged("Plover#Marsh2027"))
            signIn.step(SignInAction.LoginSubmitted)
            waitFor("signed in with the new password", 30) { signIn.state.value.uiState.hasLoggedIn }
            assertTrue(standIn.logged("POST \\S*/User/Login/\\S* -> 200"))
        }
    }

    private fun setNewPassword(screen: ResetPassViewModel, password: String) {
        screen.actionSubmitter(ResetPassAction.NewPasswordChanged(password)); idle()
        screen.actionSubmitter(ResetPassAction.ConfirmPasswordChanged(password)); idle()
        screen.actionSubmitter(ResetPassAction.Confirm); idle()
    }

    private fun idle() = ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}
