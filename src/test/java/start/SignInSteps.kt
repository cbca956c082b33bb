package start

import android.app.Activity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import app.navigation.NavDestination2
import app.navigation.NavigationCommand
import app.navigation.NavigationManager
import app.signin.SignInAction
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.features.login.presentation.signin.SignInViewModel
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// The sign-in screen's steps that the sign-in job tests share (as signInAsResponder takes them for the responder).

/** The app's start, as AppStart follows it, to the sign-in screen, and the screen's view model, observed as the screen does. */
internal fun openSignIn(): Pair<SignInActivity, SignInViewModel> {
    val activity = AppStart.launch() as SignInActivity
    return activity to activity.observe(activity.getViewModel<SignInViewModel>())
}

/** [screen]'s state observed for as long as [this] sign-in activity lives, as the screen showing it observes it. */
internal fun <V : BaseViewModel<*, *, *, *>> SignInActivity.observe(screen: V): V {
    lifecycleScope.launch { screen.state.collect {} }
    return screen
}

/** One step of the user's on the screen, which the screen shows before the next. */
internal fun SignInViewModel.step(action: SignInAction) {
    actionSubmitter(action)
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}

/** The user name step (with the server on [httpsPort]) and the password submitted; the caller waits for the outcome. */
internal fun SignInViewModel.submitPassword(httpsPort: Int, user: String, password: String) {
    step(SignInAction.UsernameChanged(user))
    step(SignInAction.ToggleRememberMe)
    step(SignInAction.ServerUriChanged("127.0.0.1:$httpsPort"))
    step(SignInAction.SubmitUsername)
    waitFor("user name step", 30) { state.value.uiState.usernameSent }
    step(SignInAction.PasswordChanged(password))
    step(SignInAction.LoginSubmitted)
}

/** The routes the app navigates to from now on in [activity]'s navigation host, as its commands reach the host. */
internal fun routesOf(activity: SignInActivity): MutableList<NavDestination2> {
    val routes = mutableListOf<NavDestination2>()
    activity.lifecycleScope.launch {
        GlobalContext.get().get<NavigationManager>().commands.collect { (it as? NavigationCommand.Navigate)?.let { nav -> routes += nav.destination } }
    }
    return routes
}

/** The next route carrying the argument [arg] (waited for), taken off [routes]. */
internal fun awaitRoute(routes: MutableList<NavDestination2>, arg: String): NavDestination2 {
    waitFor("route with $arg", 30) { routes.any { arg in it.args } }
    return routes.first { arg in it.args }.also { routes.clear() }
}

// A Compose sign-in screen's nodes, as a user's touch meets them (moved from SignInEdgesTest, shared with TwoFactorTest).

/** [activity]'s Compose screen, as a user's touch meets its nodes, laid out as a frame would. */
internal fun nodes(activity: Activity): List<SemanticsNode> {
    val root = descendants(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
    root.measureAndLayoutForTest()
    return root.semanticsOwner.getAllSemanticsNodes(true)
}

internal fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The node showing [text] (a field by its label, a button by its caption), once the screen shows it. */
internal fun node(activity: Activity, text: String): SemanticsNode {
    var found: SemanticsNode? = null
    waitFor("\"$text\" on the sign-in screen", 30) { found = nodes(activity).firstOrNull { text in it.texts() }; found != null }
    return found!!
}

internal fun type(activity: Activity, label: String, value: String) {
    node(activity, label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}

internal fun press(activity: Activity, caption: String) {
    node(activity, caption).config[SemanticsActions.OnClick].action!!()
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}

/** The sign-in codes the stand-in has sent [user] (its outbox), oldest first. */
internal fun ResponderStandIn.codesFor(user: String) =
    Regex("sign-in code for $user <[^>]*>: (\\d{6})").findAll(java.io.File(data, "outbox.log").readText()).map { it.groupValues[1] }.toList()
