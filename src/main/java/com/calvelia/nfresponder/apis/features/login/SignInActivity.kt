/*
 * Signs the user in through an interactive MSAL flow and then moves on to the next screen.
 * Prefilled credentials from the launch intent are published to LoginStateHolder. A config event
 * from that holder starts the flow: a single-account client is built from a JSON file written to
 * the cache, any current account is signed out, and the sign-in outcome is pushed into the shared
 * ScreenStateHolder. A true logged-in event then loads configs and dashboard buttons before the
 * EULA or main screen opens and this activity finishes. The composables at the end host the
 * sign-in, forgot-password, reset and two-factor screens and apply commands from a
 * NavigationDispatcher only while resumed.
 */
package com.calvelia.nfresponder.apis.features.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.switchMap
import app.login.ConfigResult
import app.login.InitialData
import app.login.InitialResult
import app.login.LoginStateHolder
import app.login.MSLConfig
import app.secure.storage.PreferenceStore
import app.ui2.SignInComposables
import app.ui2.asEvent
import app.ui2.consumeEvent
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SignInParameters
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.calvelia.nfresponder.apis.core.util.safeCall
import com.calvelia.nfresponder.apis.features.login.presentation.old.LoginViewModel
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.EulaActivity
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loadstate.ScreenStateHolder
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.io.FileOutputStream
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
import app.navigation.NavigationCommand
import app.navigation.NavigationDispatcher
import com.calvelia.nfresponder.apis.R
import kotlinx.coroutines.flow.collectLatest

class SignInActivity : ComponentActivity(), KoinComponent {
    /**
     * Set when the client is created in startMSLAuthFlow and read by the success callback to sign
     * out; it stays null until then, so the safe call skips sign-out when no client exists.
     */
    private var singleAccountApp: ISingleAccountPublicClientApplication? = null
    /**
     * Taken from the starting intent in onCreate and forwarded with whichever intent
     * navigateToNextScreen starts.
     */
    private var launchBundle: Bundle? = null

    /**
     * Scopes requested in each interactive sign-in.
     */
    val scopes = arrayOf("User.Read")

    /**
     * Shared holder that receives each stage of the flow: loading, every error case and the ID
     * token on success.
     */
    private val authService: ScreenStateHolder by inject()
    /**
     * Created on first use in onSuccessfulLogin and scoped to this activity.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this)[LoginViewModel::class.java]
    }

    /**
     * Maps the sign-in outcome to a ConfigResult: cancel gives Canceled, client exceptions give
     * InternalError, service exceptions give ConfigError, and any other exception gives
     * GeneralError.
     */
    val authInteractiveCallback: AuthenticationCallback = object : AuthenticationCallback {
        override fun onCancel() {
            Logger.debug("User cancelled login show password screen.")
            authService.setRequestResult(ConfigResult.Error.Canceled)
        }

        override fun onError(exception: MsalException) {
            Logger.debug("Authentication failed: $exception")
            when (exception) {
                is MsalClientException -> authService.setRequestResult(ConfigResult.Error.InternalError)
                is MsalServiceException -> authService.setRequestResult(ConfigResult.Error.ConfigError)
                else -> authService.setRequestResult(ConfigResult.Error.GeneralError)
            }
        }

        override fun onSuccess(authenticationResult: IAuthenticationResult) {
            Logger.debug("Successfully authenticated with MSL")
            val idToken = authenticationResult.account.idToken
            Logger.debug("ID Token received")
            // A null ID token becomes an empty string, so Success always carries a non-null value.
            authService.setRequestResult(ConfigResult.Success(idToken.orEmpty()))
            // Once the token is handed over, the account is signed out on an IO thread so the next
            // run starts without it; this scope is not tied to the activity lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                singleAccountApp?.signOut()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        launchBundle = IntentHelper.getLaunchBundle(intent)

        // Optional nested bundle with prefilled login values; a missing key becomes an empty
        // string.
        val bundleExtra = intent?.getBundleExtra("LaunchBundleExtra")

        if (bundleExtra != null) {
            val email = bundleExtra.getString("SnapUsernameExtra").orEmpty()
            val pass = bundleExtra.getString("SnapUsernamePass").orEmpty()
            val server = bundleExtra.getString("SnapUsernameServer").orEmpty()

            val data = InitialData(email, pass, server)

            // The values are published as an event only when hasAnyValue returns true; otherwise
            // the shared state is left unchanged.
            if (data.hasAnyValue()) {
                LoginStateHolder.run {
                    initialDataState.update { data.asEvent() }
                }
            }
        }

        // Both collectors run in lifecycleScope and stop when the activity is destroyed.
        subscribeObservers()
        setContent { SignInComposables.signInActivityContent() }
    }

    private fun subscribeObservers() {
        LoginStateHolder.mslConfigState.onEach { event ->
            event.consumeEvent {
                // A config carried by the event starts the sign-in flow, and a null payload is
                // ignored.
                it?.let { startMSLAuthFlow(it) }
            }
        }.launchIn(lifecycleScope)

        LoginStateHolder.loggedInState.onEach { event ->
            event.consumeEvent {
                // Only a true value starts the post-login chain; false does nothing here.
                if (it) onSuccessfulLogin()
            }
        }.launchIn(lifecycleScope)
    }

    private fun navigateToNextScreen() {
        // When the permission profile allows skipping the EULA, acceptance is stored in
        // preferences and the main screen opens directly; otherwise the EULA screen is next.
        val intent = if (PermissionProfileResolver.shouldSkipEula(packageName = packageName)) {
            PreferenceStore.putBoolean(this@SignInActivity, "UserAcceptedEula", true)
            IntentHelper.createMainNewTaskIntent(this).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        } else {
            Intent(this@SignInActivity, EulaActivity::class.java)
        }

        // The launch bundle travels with the next intent. The kick notification is then cancelled
        // and this activity is finished, so going back does not return to sign-in.
        startActivity(IntentHelper.withLaunchBundle(intent, launchBundle))
        NotificationsWrapper.cancelKickNotification(this@SignInActivity)
        finish()
    }

    /**
     * Chains two LiveData loads: switchMap starts loadDashboardButtons with each value from
     * getConfigs, and the observer navigates on every dashboard emission, whatever it holds.
     */
    private fun onSuccessfulLogin() {
        loginViewModel.run {
            val loadConfigs = getConfigs()
            loadConfigs.switchMap(::loadDashboardButtons)
        }.observe(this) { navigateToNextScreen() }
    }

    /**
     * The Boolean from getConfigs only fits switchMap's signature and is never used.
     */
    private fun loadDashboardButtons(isLoggedIn: Boolean) =
        loginViewModel.loadDashboardButtons()

    /**
     * Builds the config from clientId and tenantId, writes it to a temp file, and asks the library
     * to create a single-account client from that file; the result arrives in one of the two
     * listener callbacks.
     */
    private fun startMSLAuthFlow(mslConfig: MSLConfig) {
        val config = buildMsalConfig(
            mslConfig.clientId,
            "msauth://app.example/SIGNATURE_HASH_PLACEHOLDER",
            mslConfig.tenantId,
        )

        try {
            // MSAL reads its configuration from a file, so the JSON is written to the cache first.
            val tempFile = File.createTempFile("msal_config", ".json", cacheDir)
            FileOutputStream(tempFile).use {
                it.write(config.toByteArray())
            }

            PublicClientApplication.createSingleAccountPublicClientApplication(
                this@SignInActivity,
                tempFile,
                object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                    override fun onCreated(application: ISingleAccountPublicClientApplication?) {
                        // The temp file is deleted in both callbacks, after the library has used
                        // it.
                        tempFile.delete()
                        Logger.debug("MSL application created successfully.")
                        singleAccountApp = application

                        lifecycleScope.launch {
                            // Any account already signed in is signed out off the main thread
                            // before the new sign-in; the call is wrapped in safeCall.
                            withContext(Dispatchers.IO) { safeCall { application?.signOut() } }

                            if (application != null) {
                                // Loading is posted before the prompt opens; the final result
                                // comes later through authInteractiveCallback.
                                authService.setInitialResult(InitialResult.Loading)
                                // Prompt.LOGIN asks for credentials even when a session exists,
                                // and no login hint is given.
                                val parameters = SignInParameters.builder()
                                    .withActivity(this@SignInActivity)
                                    .withLoginHint(null)
                                    .withPrompt(Prompt.LOGIN)
                                    .withScopes(scopes.toList())
                                    .withCallback(authInteractiveCallback)
                                    .build()

                                application.signIn(parameters)
                            } else {
                                Logger.debug("Single MSL account not initialized")
                                authService.setRequestResult(ConfigResult.Error.UninitializedError)
                            }
                        }
                    }

                    override fun onError(exception: MsalException?) {
                        tempFile.delete()
                        Logger.error("MSL application exception: $exception")
                        // A client that cannot be created ends in InitialResult.Error, the same
                        // state as the catch block below.
                        authService.setInitialResult(InitialResult.Error)
                    }
                },
            )
        } catch (e: Exception) {
            // Failures writing the temp file, or thrown directly by the create call, end in
            // InitialResult.Error.
            Logger.exception(e)
            authService.setInitialResult(InitialResult.Error)
        }
    }

    /**
     * Produces single-account JSON with the default user agent and one AAD authority limited to
     * the given tenant; values are inserted verbatim, so they must not contain characters that
     * need JSON escaping.
     */
    fun buildMsalConfig(clientId: String, redirectUri: String, tenantId: String): String {
        return """
            {
              "client_id" : "$clientId",
              "authorization_user_agent" : "DEFAULT",
              "redirect_uri" : "$redirectUri",
              "account_mode" : "SINGLE",
              "broker_redirect_uri_registered": true,
              "authorities" : [
                {
                  "type": "AAD",
                  "audience": {
                    "type": "AzureADMyOrg",
                    "tenant_id": "$tenantId"
                  }
                }
              ]
            }
        """
            .trimIndent()
    }
}

@Composable
private fun AuthenticationRouter(dispatcher: NavigationDispatcher) {
    val navController = rememberNavController()
    val startDestination = Route.SignIn.buildRoutePattern()
    // The background image fills the box, and imePadding lifts content above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(
                painter = painterResource(id = R.drawable.login_bg),
                contentScale = ContentScale.FillBounds
            )
            .imePadding()
    ) {

        NavHost(navController = navController, startDestination = startDestination) {
            buildNavGraph(this)
        }
    }
    // Uses the same controller as the NavHost, so dispatched commands act on this graph.
    SubscribeToNavEvents(navController, dispatcher)
}

/**
 * Registers the four auth screens; sign-in takes no arguments, while the others declare the nav
 * arguments from their Route.
 */
private fun buildNavGraph(navGraphBuilder: NavGraphBuilder) {
    val startDestination = Route.SignIn.buildRoutePattern()
    val screens = SignInComposables
    navGraphBuilder.apply {
        composable(startDestination, content = screens.signInScreen)
        composable(
            Route.ForgotPass().buildRoutePattern(),
            arguments = Route.ForgotPass().navArguments,
            content = screens.forgotPassScreen
        )
        composable(
            Route.ResetPass().buildRoutePattern(),
            arguments = Route.ResetPass().navArguments,
            content = screens.resetScreen
        )
        composable(
            Route.TwoFactorAuth().buildRoutePattern(),
            arguments = Route.TwoFactorAuth().navArguments,
            content = screens.twoFactorAuthScreen
        )
    }
}

@Composable
private fun SubscribeToNavEvents(
    navHostController: NavHostController,
    dispatcher: NavigationDispatcher
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so it starts once when first composed; repeatOnLifecycle collects only while
    // RESUMED and restarts collection on each resume.
    LaunchedEffect(key1 = Unit) {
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

/**
 * Back calls navigateUp, and Navigate opens the built route with the destination's navOptions;
 * every command is logged, and any other type does nothing more.
 */
private fun handleNavigationCommand(
    navigationCommand: NavigationCommand,
    navHostController: NavHostController
) {
    Logger.e(navigationCommand.toString())
    if (navigationCommand == NavigationCommand.Back) {
        Logger.e("on back triggered.")
        navHostController.navigateUp()
    } else if (navigationCommand is NavigationCommand.Navigate) {
        // Compares the current route with the target pattern in the log before navigating.
        Logger.e("current = ${navHostController.currentDestination?.route}, new = ${navigationCommand.destination.buildRoutePattern()}")
        Logger.e("changed to $navigationCommand")

        navHostController.navigate(
            navigationCommand.destination.buildRoute(),
            navigationCommand.destination.navOptions
        )
    }
}
