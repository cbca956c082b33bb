package com.calvelia.nfresponder.apis.features.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.nav.route.Route
import navigation.NavigationCommand
import app.navigation.NavigationDispatcher
import app.ui2.SignInComposables
import logging.Logger2
import com.calvelia.nfresponder.apis.R
import kotlinx.coroutines.flow.collectLatest

/**
 * Stretches the login background over the whole screen. imePadding lifts the nav content above the
 * soft keyboard.
 */
@Composable
private fun AuthenticationRouter(dispatcher: NavigationDispatcher) {
    val navController = rememberNavController()
    val startDestination = Route.SignInRoute.instance.buildRoutePattern()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(
                painter = painterResource(id = R.drawable.login_bg),
                contentScale = ContentScale.FillBounds
            )
            .imePadding()
    ) {

        // startDestination must equal the pattern that buildNavGraph registers for the sign-in
        // screen, or NavHost finds no start node.
        NavHost(navController = navController, startDestination = startDestination) {
            buildNavGraph(this)
        }
    }
    // Starts navigation command handling for this controller alongside the NavHost.
    SubscribeToNavEvents(navController, dispatcher)
}

private fun buildNavGraph(navGraphBuilder: NavGraphBuilder) {
    val startDestination = Route.SignInRoute.instance.buildRoutePattern()
    val ui2 = SignInComposables.instance
    // Each screen is registered by its route pattern and argument list. Navigating to a route only
    // works if its pattern is registered here.
    navGraphBuilder.apply {
        composable(startDestination, content = ui2.signInScreen)
        composable(
            Route.ForgotPassRoute().buildRoutePattern(),
            arguments = Route.ForgotPassRoute().navArguments,
            content = ui2.forgotPassScreen
        )
        composable(
            Route.ResetPassRoute().buildRoutePattern(),
            arguments = Route.ResetPassRoute().navArguments,
            content = ui2.resetScreen
        )
        composable(
            Route.TwoFactorAuthRoute().buildRoutePattern(),
            arguments = Route.TwoFactorAuthRoute().navArguments,
            content = ui2.twoFactorAuthScreen
        )
    }
}

@Composable
private fun SubscribeToNavEvents(
    navHostController: NavHostController,
    dispatcher: NavigationDispatcher
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so collection is set up once per composition, not on each recomposition.
    LaunchedEffect(key1 = Unit) {
        // Commands are only collected while RESUMED. Collection stops below that state and
        // restarts on resume.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            dispatcher.commands.collectLatest { navigationCommand ->
                handleNavigationCommand(navigationCommand, navHostController)
            }
        }
    }
}

@Composable
fun showAuthenticationRouter(
    interactor: NavigationDispatcher
) {
    AuthenticationRouter(interactor)
}

private fun handleNavigationCommand(
    navigationCommand: NavigationCommand,
    navHostController: NavHostController
) {
    Logger2.e(navigationCommand.toString())
    // Back is matched by equality and Navigate by type. Any other command is logged and ignored.
    if (navigationCommand == NavigationCommand.Back) {
        Logger2.e("on back triggered.")
        navHostController.navigateUp()
    } else if (navigationCommand is NavigationCommand.Navigate) {
        Logger2.e("current = ${navHostController.currentDestination?.route}, new = ${navigationCommand.destination.buildRoutePattern()}")
        Logger2.e("changed to $navigationCommand")

        // Navigates to the filled-in route, not the registered pattern, and passes the
        // destination's deepLink along.
        navHostController.navigate(
            navigationCommand.destination.buildRoute(),
            navigationCommand.destination.deepLink
        )
    }
}
