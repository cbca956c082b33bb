/*
 * Holds the composable lambdas for the sign-in flow: one activity-level content block and four
 * navigation destinations. The activity block takes the navigation dispatcher and the popup view
 * model from Koin. It passes the dispatcher to showAuthenticationRouter and then composes
 * SignInPopupGraph with the view model.
 */
package app.ui2

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.navigation.NavigationDispatcher
import app.signin.presentation.SignInPopupGraph
import com.calvelia.nfresponder.apis.features.login.showAuthenticationRouter
import com.calvelia.nfresponder.apis.features.login.presentation.forgot.ForgotPassScreen
import com.calvelia.nfresponder.apis.features.login.presentation.popup.SignInPopupViewModel
import com.calvelia.nfresponder.apis.features.login.presentation.signin.SignInScreen
import com.calvelia.nfresponder.apis.features.login.presentation.twofactor.TwoFactorAuthScreen
import login.newpass.ui.ResetPassScreen
import org.koin.compose.koinInject

object SignInComposables {

    /**
     * Both objects are resolved with koinInject during composition, so they come from whatever
     * Koin setup is active where this content is shown.
     */
    val signInActivityContent: @Composable () -> Unit = {
        val dispatcher = koinInject<NavigationDispatcher>()
        val viewModel = koinInject<SignInPopupViewModel>()

        showAuthenticationRouter(dispatcher)

        SignInPopupGraph(viewModel)
    }

    /**
     * Each destination has the AnimatedVisibilityScope receiver and back-stack entry parameter
     * that a navigation composable destination takes. It ignores both and draws its screen with no
     * arguments, so nothing from the route reaches the screen.
     */
    val signInScreen: @Composable (AnimatedVisibilityScope.(NavBackStackEntry) -> Unit) = {
        SignInScreen()
    }

    val forgotPassScreen: @Composable (AnimatedVisibilityScope.(NavBackStackEntry) -> Unit) = {
        ForgotPassScreen()
    }

    val resetScreen: @Composable (AnimatedVisibilityScope.(NavBackStackEntry) -> Unit) = {
        ResetPassScreen()
    }

    val twoFactorAuthScreen: @Composable (AnimatedVisibilityScope.(NavBackStackEntry) -> Unit) = {
        TwoFactorAuthScreen()
    }

}
