/*
 * Runs the sign-in screen in three stages: username entry, then password entry, then logged in.
 * Actions from handleAction update the UI state in uiStateFlow. A username is first checked for
 * its login provider; SSO users go through an ID-token exchange and everyone else through a
 * password login. SSO results and prefilled credentials arrive through collectors started in init.
 * Results of password and ID-token authentication all pass through processAuthResult. That method
 * asks before forcing a login over an existing session, then finishes with doLogin; on failure it
 * turns the error code into navigation or a snackbar.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.signin

import androidx.lifecycle.viewModelScope
import app.login2.LoginProviderRepository
import app.ui2.asEvent
import app.ui2.consumeEvent
import app.input.InputWrapper
import logging.Logger
import app.login.LoginStateHolder
import app.login.MSLConfig
import app.login.ConfigResult
import app.navigation.NavigationDispatcher
import app.snackbar.SnackbarMessage
import app.snackbar.SnackbarStateHolder
import app.resources.PlainText
import app.resources.StringResource
import app.nav.route.Route
import app.signin.SignInAction
import app.signin.SignInEvent
import app.signin.SignInUiState
import loadstate.ScreenStateHolder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.authentication.ForgotPasswordOtpResult
import com.calvelia.nfresponder.apis.model.configuration.datastructs.AuthRetcode
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.ui.compose.base.AdvancedBaseViewModel
import com.calvelia.nfresponder.apis.utils.network.onFailure
import com.calvelia.nfresponder.apis.utils.network.onSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ssoRepository is used in both directions: checkLoginProvider writes its SSO flag, and
 * subscribeObservers copies its state into the UI state and reacts to its request result. The
 * server URI on authentication is shared state written from three places: init, text changes and
 * prefilled data.
 */
class SignInViewModel(
    private val authApiDataSource: LoginProviderRepository,
    private val navigationDispatcher: NavigationDispatcher,
    private val authentication: Authentication,
    private val popupManager: SnackbarStateHolder,
    private val ssoRepository: ScreenStateHolder,
) : AdvancedBaseViewModel<SignInUiState, Unit, SignInAction, SignInEvent>(
    initialUiState = SignInUiState(),
    initialDomainState = Unit,
    popupManager = popupManager,
) {

    /**
     * Emits a single Unit, matching the Unit domain state type passed to the base class.
     */
    override val domainFlow: Flow<Unit> = flowOf(Unit)

    /**
     * The server URI is reset before observers are attached, so prefilled data can set it once the
     * screen exists.
     */
    init {
        authentication.serverUri = ""
        subscribeObservers()
    }

    /**
     * Maps each action to one handler. SubmitUsername is the first stage (provider lookup) and
     * LoginSubmitted the second (password login); ShowLog only forwards an event to the screen.
     */
    override suspend fun handleAction(action: SignInAction) {
        when (action) {
            is SignInAction.ContinueClicked -> handleContinue()
            is SignInAction.ForgotPassword -> handleForgotPassword()
            is SignInAction.LoginSubmitted -> handleLoginSubmit()
            is SignInAction.SubmitUsername -> checkLoginProvider()
            is SignInAction.UsernameChanged -> onUsernameChanged(action.value)
            is SignInAction.PasswordChanged -> onPasswordChanged(action.value)
            is SignInAction.ServerUriChanged -> onServerUriChanged(action.value)
            is SignInAction.ToggleRememberMe -> handleRememberMeToggle()
            is SignInAction.ShowLog -> eventSubmitter(SignInEvent.SendLog)
        }
    }

    /**
     * Works as a back step through the stages. After login it clears the password and hasLoggedIn.
     * At the password stage it returns to username entry by clearing usernameSent. At the username
     * stage it leaves the screen through navigateUp.
     */
    private suspend fun handleContinue() {
        if (state.value.uiState.hasLoggedIn) {
            uiStateFlow.update {
                it.copy(password = InputWrapper(), hasLoggedIn = false)
            }
        } else {
            if (!state.value.uiState.usernameSent) {
                navigationDispatcher.navigateUp()
                return
            }

            uiStateFlow.update {
                it.copy(
                    usernameSent = false,
                )
            }
        }
    }

    private suspend fun handleForgotPassword() {
        // The whole request runs on the IO dispatcher, including the state updates and the
        // navigation or message that follows. isLoading is cleared as soon as the reply arrives,
        // before the outcome is examined.
        withContext(Dispatchers.IO) {
            uiStateFlow.update { it.copy(isLoading = true) }

            val response = authentication.requestForgotPasswordOtp(state.value.uiState.userName.value)
            Logger.log("Second Authentication returned with outcome: ${response.outcome}")
            Logger.log("Second Authentication isSuccess: ${response.isSuccess}")
            uiStateFlow.update { it.copy(isLoading = false) }

            val userName = state.value.uiState.userName.value
            // A blank domain in the reply is sent as "-", so the route never receives a blank
            // domain.
            val domain = response.domain.ifBlank { "-" }

            // Success and USER_NOT_FOUND both open the forgot-password screen. Every other failure
            // only shows a message mapped from its outcome.
            if (!response.isSuccess && response.outcome != ForgotPasswordOtpResult.Outcome.USER_NOT_FOUND) {
                runForgotPasswordResult(response)
            } else {
                navigationDispatcher.navigate(Route.ForgotPass(userName, domain))
            }
        }
    }


    /**
     * Flips showAdvanced, the same flag that prefilled data sets when a server URL is present. The
     * new value is computed from the current snapshot before the update runs.
     */
    private fun handleRememberMeToggle() {
        val newValue = !state.value.uiState.showAdvanced
        uiStateFlow.update {
            it.copy(showAdvanced = newValue)
        }
    }

    /**
     * hasInteracted follows whether the text is non-blank, so clearing the field counts as
     * untouched again. The wrapper is copied from the current state, which keeps its other fields.
     */
    private fun onUsernameChanged(value: String) {
        uiStateFlow.update {
            it.copy(
                userName = state.value.uiState.userName.copy(
                    value = value,
                    hasInteracted = value.isNotBlank(),
                ),
            )
        }
    }

    /**
     * The URI is pushed to Authentication on every keystroke. Later requests therefore use it
     * without reading the UI state.
     */
    private fun onServerUriChanged(value: String) {
        authentication.serverUri = value
        uiStateFlow.update {
            it.copy(serverIp = state.value.uiState.serverIp.copy(value = value, hasInteracted = value.isNotBlank()))
        }
    }

    private suspend fun handleLoginSubmit() {
        loginWithPassword()
    }

    private fun onPasswordChanged(value: String) {
        uiStateFlow.update {
            it.copy(
                password = state.value.uiState.password.copy(
                    value = value,
                    hasInteracted = value.isNotBlank(),
                ),
            )
        }
    }

    /**
     * Returns silently unless the username wrapper reports interaction without error. Otherwise it
     * hides the advanced section, shows loading and asks the repository for the username's
     * provider type.
     */
    private suspend fun checkLoginProvider()  {
        if (!state.value.uiState.userName.isInteractedWithoutError) return
        uiStateFlow.update { it.copy(isLoading = true, showAdvanced = false) }

        Logger.log("Checking login provider for username: ${state.value.uiState.userName.value}")


        val result = authApiDataSource.fetchLoginProvider(state.value.uiState.userName.value)

        // For SSO, loading stays on and usernameSent is not set, so the screen waits for the SSO
        // request result that subscribeObservers observes. Any other provider type, or a failed
        // lookup, moves to the password stage by setting usernameSent and clearing loading.
        result
            .onSuccess {
                val response = this
                when (response.loginProviderType) {
                    // Provider type 3 is SSO
                    3 -> {
                        Logger.log("Username is associated with SSO provider.")
                        ssoRepository.updateSsoFlag(true)

                        // Publishes the SSO configuration as an event. A missing configuration or
                        // missing field becomes an empty string rather than skipping the event.
                        // The tenantId field receives the value held in channelUrl.
                        LoginStateHolder.mslConfigState.update {
                            val channelUrl = response.configuration?.tenantId ?: ""
                            val clientId = response.configuration?.clientId ?: ""
                            val redirectUri = response.configuration?.redirectUri ?: ""
                            MSLConfig(
                                clientId = clientId,
                                redirectUri = redirectUri,
                                tenantId = channelUrl,
                            ).asEvent()
                        }

                    }

                    else -> {
                        Logger.log("Username is associated with standard login. loginProvider: ${response.loginProviderType} $")
                        uiStateFlow.update { it.copy(usernameSent = true, isLoading = false) }
                        ssoRepository.updateSsoFlag(false)
                    }
                }

            }
            .onFailure {
                Logger.log("Failed to get login provider: ${message}")
                uiStateFlow.update { it.copy(usernameSent = true, isLoading = false) }
            }
    }

    /**
     * Both inputs must be interacted and error-free. Otherwise the method only logs, leaving the
     * state unchanged with no message to the user.
     */
    private suspend fun loginWithPassword() {
        if (!state.value.uiState.userName.isInteractedWithoutError || !state.value.uiState.password.isInteractedWithoutError) {
            Logger.log("Username or password is not valid.")
            return
        }

        uiStateFlow.update { it.copy(isLoading = true) }

        // The network call and everything processAuthResult does afterwards, including snackbars
        // and navigation, run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val authResult = authentication.authenticate(
                state.value.uiState.userName.value,
                state.value.uiState.password.value,
            )
            processAuthResult(authResult)
        }
    }


    /**
     * Called once from init. Starts two collectors in viewModelScope that run for the ViewModel's
     * lifetime.
     */
    private fun subscribeObservers() {
        ssoRepository.state
            .onEach {
                uiStateFlow.update { state ->
                    state.copy(ssoState = it)
                }
                // The SSO request result is read as an event. None only logs. Success starts the
                // ID-token exchange in a new coroutine, so this collector does not wait for the
                // network call. Any other result falls back to the password stage.
                it.requestResult.consumeEvent {
                    when (it) {
                        is ConfigResult.None -> Logger.log("SSO request not started yet.")
                        is ConfigResult.Success -> {
                            Logger.log("SSO request has succeeded.")
                            viewModelScope.launch { authenticateWithIdToken(it) }
                        }
                        else -> {
                            Logger.log("SSO request has failed. Proceeding to standard login.")
                            uiStateFlow.update { state ->
                                state.copy(usernameSent = true, isLoading = false)
                            }
                        }
                    }
                }
            }.launchIn(viewModelScope)

        // Prefilled data replaces all three input wrappers at once and sets the server URI on
        // Authentication. Each wrapper counts as interacted only when its value is non-blank, and
        // showAdvanced is turned on only when a server URL is given. A null payload is ignored.
        LoginStateHolder.initialDataState
            .onEach {
                it.consumeEvent {
                    if (it != null) {
                        Logger.log("Received initial data for SignInViewModel.")
                        authentication.serverUri = it.serverUrl
                        uiStateFlow.update { state ->
                            state.copy(
                                userName = InputWrapper(
                                    value = it.username,
                                    hasInteracted = it.username.isNotBlank(),
                                ),
                                password = InputWrapper(
                                    value = it.password,
                                    hasInteracted = it.password.isNotBlank(),
                                ),
                                serverIp = InputWrapper(
                                    value = it.serverUrl,
                                    hasInteracted = it.serverUrl.isNotBlank(),
                                ),
                                showAdvanced = it.serverUrl.isNotBlank(),
                            )
                        }
                    }
                }
            }.launchIn(viewModelScope)
    }


    /**
     * Exchanges the token carried by the successful SSO result on the IO dispatcher. The reply
     * then follows the same path as a password login.
     */
    private suspend fun authenticateWithIdToken(it: ConfigResult.Success) {
        withContext(Dispatchers.IO) {
            val authResult = authentication.authenticateWithIdToken(it.data)
            processAuthResult(authResult)
        }
    }

    /**
     * Before actual sign in to home screen.
     * */
    private suspend fun processAuthResult(authResult: ServerDetails.Auth) {
        Logger.log("Authentication returned with retcode: ${authResult.httpRetcode}")
        Logger.log("Authentication isSuccess: ${authResult.isSuccess}")

        // There are three outcomes. Success with an existing session asks whether to force login,
        // plain success completes the login at once, and failure is mapped by error code.
        if (authResult.isSuccess) {
            if (authResult.isLoggedIn) {
                // The dialog callbacks are plain lambdas, so the positive one launches
                // runAuthResult in viewModelScope; cancel only clears isLoading. Because of the
                // return below, loading stays on until the user picks an action.
                showForceLoginDialog(
                    onPositive = {
                        Logger.log("User chose to force login, proceeding to actual sign in.")
                        viewModelScope.launch {  runAuthResult(authResult) }

                    },
                    onNegative = {
                        uiStateFlow.update { it.copy(isLoading = false) }
                    },
                )
                return
            }

            /**
             * Proceed to actual sign in.
             */
            Logger.log("Proceeding to actual sign in.")
            completeLogin(authResult)

            return
        }

        // Handle failure cases
        handleAuthFailure(authResult)
    }

    /**
     * After authentication, before actual sign in to home screen.
     * */
    private suspend fun runAuthResult(authResult: ServerDetails.Auth) {
        withContext(Dispatchers.IO) {
            completeLogin(authResult)
        }
    }


    /**
     * Makes the second request, which finishes the session. On success it marks the screen as
     * logged in with usernameSent set and publishes a loggedIn event on LoginStateHolder for other
     * observers.
     */
    private suspend fun completeLogin(authResult: ServerDetails.Auth) {
        val loginResult = authentication.doLogin(authResult)
        Logger.log("Second Authentication returned with retcode: ${loginResult.httpRetcode}")
        Logger.log("Second Authentication isSuccess: ${loginResult.isSuccess}")

        if (loginResult.isSuccess) {
            uiStateFlow.update { it.copy(hasLoggedIn = true, usernameSent = true, isLoading = false) }
            LoginStateHolder.loggedInState.update { true.asEvent() }
        } else {
            // Example: if the reply has no retcode, or its retcode builds an Auth whose errorCode
            // is AllOk, the unknown-error message is shown. Any other code goes through
            // handleAuthFailure, as if the first request had failed with it.
            uiStateFlow.update { it.copy(isLoading = false) }
            // The login reply gives the cause; without one that names an error, it is unknown.
            loginResult.httpRetcode?.let { ServerDetails.Auth(it) }
                ?.takeIf { it.errorCode != AuthRetcode.AllOk }?.let { handleAuthFailure(it) } ?: showUnknownError()
        }
    }

    // Masks a phone number except its last four characters, or an e-mail's local part after its first two characters
    private fun maskOtpValue(type: ServerDetails.OtpMedia, value: String): String {
        val range = when (type) {
            ServerDetails.OtpMedia.SMS -> 0 until value.length - 4
            ServerDetails.OtpMedia.EMAIL -> 2 until value.indexOf("@")
        }

        // Dashes inside the range are kept. For example, "06-1234-5678" has the range 0 until 8
        // and becomes "**-****-5678".
        return value.mapIndexed { index, c ->
            if (index in range && c != '-') '*' else c
        }.joinToString("")
    }

    /**
     * Maps the OTP outcome to a message resource; any outcome not listed falls back to
     * failed_to_send. It is only called for failed replies other than USER_NOT_FOUND.
     */
    private suspend fun runForgotPasswordResult(response: ForgotPasswordOtpResult) {
        val messageRes = when (response.outcome) {
            ForgotPasswordOtpResult.Outcome.SENT_SUCCESSFULLY -> R.string.sent_successfully
            ForgotPasswordOtpResult.Outcome.INVALID_EMAIL_OR_PHONE_NUMBER -> R.string.error_invalid_email_or_phone
            ForgotPasswordOtpResult.Outcome.PASSWORD_EXPIRED -> R.string.password_expired
            ForgotPasswordOtpResult.Outcome.UNAUTHORISED -> R.string.user_unauthorised
            else -> R.string.failed_to_send
        }
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                message = StringResource(messageRes),
            ),
        )
    }

    /**
     * Clears loading first, then picks one reaction per error code. AllOk does nothing.
     * TwoPhaseAuthRequired opens the two-factor screen with the entered username and password, a
     * masked OTP hint and the login URL. The other listed codes show a fixed snackbar, and
     * unlisted codes show the server's message.
     */
    private suspend fun handleAuthFailure(authResult: ServerDetails.Auth) {
        uiStateFlow.update { it.copy(isLoading = false) }

        when (authResult.errorCode) {
            AuthRetcode.AllOk -> Unit
            AuthRetcode.TwoPhaseAuthRequired -> navigationDispatcher.navigate(
                Route.TwoFactorAuth(
                    username = state.value.uiState.userName.value,
                    password = state.value.uiState.password.value,
                    authOtpText = selectOtpHint(authResult),
                    authUrl = authResult.loginUrl,
                ),
            )

            AuthRetcode.TwoPhaseAuthRequiredButNotPossible -> showTwoPhaseUnavailableError()
            AuthRetcode.UserNotAuthorized -> showUserUnauthorisedError()
            AuthRetcode.UserLockedOut -> showUserBlockedError()
            AuthRetcode.UserNotApproved -> showUserNotApprovedError()
            AuthRetcode.InvalidUserNameOrPassword -> showInvalidCredentialsError(authResult.errorMessage)
            // Shows a dialog whose action starts the expired-credential flow in
            // showPasswordExpired, rather than navigating at once.
            AuthRetcode.PasswordExpired -> showPasswordExpiredDialog()
            AuthRetcode.ResetKeyExpired -> showOtpExpiredError()
            AuthRetcode.ResetKeyInvalid -> showResetKeyInvalidError()
            AuthRetcode.UnknownReason -> showUnknownError()
            else -> showLoginError(authResult.errorMessage)
        }
    }

    /**
     * Authenticates with the expired credentials and, on success, opens the new-password screen
     * with the token they gave.
     */
    private suspend fun showPasswordExpired() {
        // Runs on the IO dispatcher with the entered username and password. A failed reply is only
        // logged, and the user stays on the sign-in screen.
        withContext(Dispatchers.IO) {
            val authResult = authentication.authenticateWithExpiredCredentials(
                state.value.uiState.userName.value,
                state.value.uiState.password.value,
            )
            Logger.log("Authentication returned with retcode: ${authResult.httpRetcode}")
            Logger.log("Authentication isSuccess: ${authResult.isSuccess}")
            if (authResult.isSuccess) navigationDispatcher.navigate(Route.ResetPass(authResult.accessToken))
        }
    }

    /**
     * The two callbacks are passed unchanged as the message's positive and negative actions.
     */
    private suspend fun showForceLoginDialog(onPositive: () -> Unit, onNegative: () -> Unit) {
        popupManager.showMessage(
            SnackbarMessage.TwoActionMessage(
                title = StringResource(R.string.loginNotice),
                message = StringResource(R.string.error_force_login_message),
                positiveActionText = StringResource(R.string.forceLogin),
                negativeActionText = StringResource(R.string.cancel),
                positiveAction = onPositive,
                negativeAction = onNegative,
            ),
        )
    }

    /**
     * A server-supplied message is shown verbatim as plain text; a null message falls back to the
     * connection-error resource.
     */
    private suspend fun showLoginError(errorMessage: String?) {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = errorMessage?.let { PlainText(it) } ?: StringResource(R.string.connectionError),
            ),
        )
    }

    /**
     * Uses the same title and fallback rules as showLoginError. It is reached only for
     * InvalidUserNameOrPassword.
     */
    private suspend fun showInvalidCredentialsError(errorMessage: String?) {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = errorMessage?.let { PlainText(it) } ?: StringResource(R.string.connectionError),
            ),
        )
    }

    private suspend fun showPasswordExpiredDialog() {
        popupManager.showMessage(
            SnackbarMessage.ActionMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.password_expired),
                actionText = StringResource(R.string.resetPassword),
                action = ::openPasswordReset,
            ),
        )
    }

    /**
     * The snackbar action is a plain function, so the suspending expired-password flow is launched
     * in viewModelScope.
     */
    private fun openPasswordReset() {
        viewModelScope.launch { showPasswordExpired() }
    }

    /**
     * This and the helpers after it each show one fixed resource message under the loginError
     * title, with no action.
     */
    private suspend fun showOtpExpiredError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.otp_expired),
            ),
        )
    }

    private suspend fun showResetKeyInvalidError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.resetKeyInvalid),
            ),
        )
    }

    private suspend fun showTwoPhaseUnavailableError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.twoPhaseAuthNotPossibleMessage),
            ),
        )
    }

    private suspend fun showUnknownError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.unknown_error),
            ),
        )
    }

    private suspend fun showUserBlockedError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.user_blocked),
            ),
        )
    }

    private suspend fun showUserNotApprovedError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.user_not_approved),
            ),
        )
    }

    private suspend fun showUserUnauthorisedError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.user_unauthorised),
            ),
        )
    }

    private fun selectOtpHint(authResult: ServerDetails.Auth): String {
        val smsOtp = authResult.otpDescriptors.filter {
            it.media == ServerDetails.OtpMedia.SMS && it.value.isNotBlank()
        }
        val emailOtp = authResult.otpDescriptors.filter {
            it.media == ServerDetails.OtpMedia.EMAIL && it.value.isNotBlank()
        }

        val selected = if (smsOtp.isNotEmpty()) {
            smsOtp.firstOrNull()
        } else {
            emailOtp.firstOrNull()
        }

        return selected?.let {
            maskOtpValue(it.media, it.value)
        } ?: ""
    }

}
