/*
 * Runs the second, one-time-code step of login. The starting state comes from saved navigation
 * arguments, and UI events arrive through handleAction. A six-character code is sent to
 * authentication. The result either leads to sign-in or is mapped by its return code to a snackbar
 * message. A 60-second countdown in countdownState gates resends: requestCode only repeats the
 * password authentication once the countdown reaches zero, and that repeat restarts the countdown.
 * Network calls run on Dispatchers.IO, and a successful doLogin marks the state as logged in and
 * emits a true event on LoginStateHolder.loggedInState.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.twofactor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.configuration.datastructs.AuthRetcode
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import app.input.InputWrapper
import app.login.LoginStateHolder
import app.navigation.NavigationDispatcher
import app.resources.PlainText
import app.resources.StringResource
import app.snackbar.SnackbarMessage
import app.snackbar.SnackbarStateHolder
import app.twofactor.KeyboardEvent
import app.twofactor.TwoFactorAuthState
import app.twofactor.TwoFactorEvent
import app.ui2.asEvent
import logging.Logger
import validation.PinCodeValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The saved-state keys fall back to empty strings. A blank username or password later makes
 * loginWithPassword return early, so a resend with missing arguments only logs a message.
 */
class TwoFactorAuthViewModel(
    private val authentication: Authentication,
    private val popupManager: SnackbarStateHolder,
    private val navigationDispatcher: NavigationDispatcher,
    savedStateHandle: SavedStateHandle,
) : BaseViewModel<TwoFactorAuthState, Unit, TwoFactorEvent, KeyboardEvent>(
    TwoFactorAuthState(
        username = savedStateHandle["username"] ?: "",
        password = savedStateHandle["authPass"] ?: "",
        authUrl = savedStateHandle["authUrl"] ?: "",
        authText = savedStateHandle["authOtpText"] ?: "",
    ),
    Unit,
) {

    /**
     * The domain type is Unit, so this flow emits a single Unit and carries no data beyond it.
     */
    override val domainFlow: Flow<Unit> = flowOf(Unit)

    /**
     * Holds the seconds left before a resend is allowed, where 0 means a resend is allowed. It
     * starts at 0, but init immediately starts the timer, which sets it to 60.
     */
    private val countdownState = MutableStateFlow(0L)
    val countdown: StateFlow<Long> = countdownState

    /**
     * Keeps the running countdown coroutine so that a restart or onCleared can cancel it.
     */
    private var timerJob : Job? = null

    /**
     * Starting here blocks resends for the first 60 seconds after the screen opens.
     */
    init {
        startTimer()
    }

    /**
     * DigitClicked does not change the code; it only asks the keyboard to update. Code changes
     * arrive separately as CodeValueChanged.
     */
    override suspend fun handleAction(action: TwoFactorEvent) = when (action) {
        is TwoFactorEvent.CodeValueChanged -> onCodeValueChanged(action.code)
        is TwoFactorEvent.ResendCodeClicked -> onRequestCode()
        is TwoFactorEvent.SendClicked -> onNextClicked()
        is TwoFactorEvent.DigitClicked -> eventSubmitter(KeyboardEvent.UpdateKeyboard(true))
        is TwoFactorEvent.CancelClicked -> navigateBack()
    }

    /**
     * Cancelling first ensures only one countdown writes to countdownState. For example, a restart
     * at 37 seconds stops the old job and the value goes back to 60.
     */
    fun startTimer() {
        // Cancel existing timer before starting a new one
        timerJob?.cancel()

        timerJob = viewModelScope.launch {

            countdownState.value = 60L

            // Create the flow of ticks
            countdownFlow(60).collect { timeLeft ->
                countdownState.value = timeLeft

                // Stop the coroutine when the countdown hits zero
                if (timeLeft == 0L) {
                    // countdownFlow would otherwise wait one more second after emitting 0 before
                    // it ends. Cancelling here ends the coroutine at once.
                    timerJob?.cancel()
                }
            }
        }
    }

    /**
     * Public and also reached through ResendCodeClicked. Any value above 0 only logs and returns,
     * so an early tap does nothing visible.
     */
    suspend fun requestCode() {
        if (countdownState.value == 0L) {
            Logger.log("Request triggered successfully!")

            loginWithPassword()

        } else {
            Logger.log("Request blocked. Time remaining: ${countdownState.value}s")
        }
    }

    private suspend fun onRequestCode() {
        eventSubmitter(KeyboardEvent.ClearFocus)
        requestCode()
    }

    /**
     * Codes that are not exactly six characters are ignored without any message. This path never
     * sets isLoading to true.
     */
    private suspend fun onNextClicked() {
        eventSubmitter(KeyboardEvent.ClearFocus)
        val code = state.value.uiState.code.value

        if (code.length != 6)
            return

        // Everything in this block, including handleAuthentication and its state updates and
        // snackbars, runs inside the IO context.
        withContext(Dispatchers.IO) {
            val authDetails = authentication.authenticateWithTwoPhaseOtp(state.value.uiState.authUrl, state.value.uiState.username, state.value.uiState.code.value)
            Logger.log("Second Authentication returned with retcode: ${authDetails.httpRetcode}")
            Logger.log("Second Authentication isSuccess: ${authDetails.isSuccess}")
            if(authDetails.isSuccess){
                handleAuthentication(authDetails)
            } else {
                handleAuthResult(authDetails)
            }
        }
    }

    /**
     * Only reached when isSuccess is false. Traced through: an AllOk code goes to
     * handleAuthentication, which sees isSuccess false and falls through to handleAuthError.
     */
    private suspend fun handleAuthResult(authDetails: ServerDetails.Auth) {
        // Ensure any loading indicators are turned off
        uiStateFlow.update { it.copy(isLoading = false) }

        when (authDetails.errorCode) {

            // Specific security and flow branches
            AuthRetcode.ResetKeyInvalid -> showWrongTwoPhaseCode()
            AuthRetcode.AllOk -> handleAuthentication(authDetails)

            // All other scenarios (Invalid Credentials, User Blocked, etc.)
            else -> handleAuthError(authDetails)
        }
    }

    /**
     * Shared by the code path and the password-resend path, so a resend that returns an
     * already-logged-in result can also show the force-login prompt.
     */
    private suspend fun handleAuthentication(authDetails: ServerDetails.Auth) {
        Logger.log("Authentication returned with retcode: ${authDetails.httpRetcode}")
        Logger.log("Authentication isSuccess: ${authDetails.isSuccess}")

        if (authDetails.isSuccess) {
            when {
                // The user is already logged in; ask whether to force the login
                authDetails.isLoggedIn -> {
                    // The prompt's callbacks are plain lambdas, so the positive one starts its own
                    // coroutine in forceLoginAndSignIn.
                    showForceLoginDialog(
                        onPositive = {
                            forceLoginAndSignIn(authDetails)
                        },
                        onNegative = {
                            clearPendingState()
                        }
                    )
                }

                else -> {
                    Logger.log("Proceeding to actual sign in.")
                    signIn(authDetails)
                }
            }
        } else {
            handleAuthError(authDetails)
        }
    }


    /**
     * For a start value of 60 this emits 60 down to 0, which is 61 values one second apart. After
     * emitting 0 it waits one more second before the loop exits at -1.
     */
    private fun countdownFlow(startValue: Long): Flow<Long> = flow {
        var currentTime = startValue
        while (currentTime >= 0) {
            emit(currentTime)       // Push current number to the collector
            delay(1000)             // Wait for 1 second
            currentTime--           // Decrement
        }
    }


    /**
     * Turns loading off before choosing a message, so every error branch leaves the UI idle.
     */
    private suspend fun handleAuthError(authDetails: ServerDetails.Auth) {
        uiStateFlow.update { it.copy(isLoading = false) }

        when (authDetails.errorCode) {
            AuthRetcode.InvalidUserNameOrPassword -> showInvalidCredentials(authDetails.errorMessage)
            AuthRetcode.UserNotAuthorized -> showUserUnauthorised()
            AuthRetcode.UserLockedOut -> showUserBlocked()
            AuthRetcode.UserNotApproved -> showUserNotApproved()
            AuthRetcode.ResetKeyExpired -> showOtpExpired()
            // Clears the entered code so the user types the new one into an empty field.
            AuthRetcode.TwoPhaseAuthRequired -> {
                uiStateFlow.update { it.copy(code = InputWrapper()) }
                showResendCode()
            }
            AuthRetcode.TwoPhaseAuthRequiredButNotPossible -> showTwoPhaseNotPossible()
            AuthRetcode.UnknownReason -> showUnknownError()
            else -> showDefaultError(authDetails.errorMessage)
        }
    }


    /**
     * Launched in viewModelScope because the snackbar action cannot call the suspend signIn
     * directly. signIn then runs on IO.
     */
    private fun forceLoginAndSignIn(authDetails: ServerDetails.Auth) {
        Logger.log("User chose to force login, proceeding to actual sign in.")
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                signIn(authDetails)
            }
        }
    }

    /**
     * Declining the forced login only turns off loading; the entered code and the countdown stay
     * as they are.
     */
    private fun clearPendingState() {
        uiStateFlow.update { it.copy(isLoading = false) }
    }

    /**
     * Called after a successful first-stage result, either directly or after the user forces the
     * login.
     */
    private suspend fun signIn(authDetails: ServerDetails.Auth) {
        val logonDetails = authentication.doLogin(authDetails)

        Logger.log("Second Authentication returned with retcode: ${logonDetails.httpRetcode}")
        Logger.log("Second Authentication isSuccess: ${logonDetails.isSuccess}")

        if (logonDetails.isSuccess) {
            uiStateFlow.update { it.copy(isLoading = false, hasLoggedIn = true, usernameSent = true) }
            LoginStateHolder.loggedInState.update { true.asEvent() }


        } else {
            uiStateFlow.update { it.copy(isLoading = false) }
            // A non-null httpRetcode is wrapped in a new ServerDetails.Auth and routed through
            // handleAuthError, whose errorCode comes from that constructor. A null code shows the
            // unknown-error message.
            logonDetails.httpRetcode?.let { handleAuthError(ServerDetails.Auth(it)) } ?: showUnknownError()


        }
    }

    /**
     * The early return skips startTimer, so the countdown stays at 0 and another resend can be
     * tried at once.
     */
    private suspend fun loginWithPassword() {
        if (state.value.uiState.username.isBlank() || state.value.uiState.password.isBlank()) {
            Logger.log("Username or password is not valid.")
            return
        }

        uiStateFlow.update { it.copy(isLoading = true) }
        // Restarting before the network call blocks repeated resends for 60 seconds, whatever the
        // outcome.
        startTimer()

        withContext(Dispatchers.IO) {
            val authDetails = authentication.authenticate(
                state.value.uiState.username,
                state.value.uiState.password,
            )

            handleAuthentication(authDetails)

        }
    }

    /**
     * The validator runs on every value, but input longer than six characters is dropped. For
     * example, "1234567" leaves the previous code in state.
     */
    private fun onCodeValueChanged(value: String) {
        val outcome = PinCodeValidator.validate(value)
        val changed = InputWrapper(value, error = outcome)

        if(value.length <= 6){
            uiStateFlow.update { state -> state.copy(code = changed) }
        }
    }

    /**
     * Focus is cleared before leaving the screen.
     */
    private suspend fun navigateBack() {
        eventSubmitter(KeyboardEvent.ClearFocus)
        navigationDispatcher.navigateUp()
    }


    private suspend fun showForceLoginDialog(
        onPositive: () -> Unit,
        onNegative: () -> Unit,
    ) {
        // Both actions only forward to the callbacks supplied by handleAuthentication.
        popupManager.showMessage(
            SnackbarMessage.TwoActionMessage(
                title = StringResource(R.string.loginNotice),
                message = StringResource(R.string.error_force_login_message),
                positiveActionText = StringResource(R.string.forceLogin),
                negativeActionText = StringResource(R.string.cancel),
                positiveAction = { onPositive() },
                negativeAction = { onNegative() }
            )
        )
    }

    /**
     * The server's message is preferred; the connection-error string is used only when it is null.
     */
    private suspend fun showDefaultError(errorMessage: String?) {
        val title = StringResource(R.string.loginError)
        val message = errorMessage?.let { PlainText(it) } ?: StringResource(R.string.connectionError)
        popupManager.showMessage(SnackbarMessage.InfoMessage(title = title, message = message))
    }

    /**
     * Built the same way as showDefaultError, using the server message when present.
     */
    private suspend fun showInvalidCredentials(errorMessage: String?) {
        val title = StringResource(R.string.loginError)
        val message = errorMessage?.let { PlainText(it) } ?: StringResource(R.string.connectionError)
        popupManager.showMessage(SnackbarMessage.InfoMessage(title = title, message = message))
    }

    /**
     * The only message here without a title.
     */
    private suspend fun showResendCode() {
        val message = StringResource(R.string.tv_new_code)
        popupManager.showMessage(SnackbarMessage.InfoMessage(message = message))
    }

    private suspend fun showOtpExpired() {
        val title = StringResource(R.string.loginError)
        val message = StringResource(R.string.otp_expired)
        popupManager.showMessage(SnackbarMessage.InfoMessage(title = title, message = message))
    }

    private suspend fun showWrongTwoPhaseCode() {
        val title = StringResource(R.string.loginError)
        val message = StringResource(R.string.twoPhaseCodeIsWrong)
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = title,
                message = message,
            )
        )
    }

    private suspend fun showTwoPhaseNotPossible() {
        val title = StringResource(R.string.loginError)
        val message = StringResource(R.string.twoPhaseAuthNotPossibleMessage)
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = title,
                message = message,
            )
        )
    }

    private suspend fun showUnknownError() {
        val title = StringResource(R.string.loginError)
        val message = StringResource(R.string.unknown_error)
        popupManager.showMessage(SnackbarMessage.InfoMessage(title = title, message = message))
    }

    private suspend fun showUserBlocked() {
        val title = StringResource(R.string.loginError)
        val message = StringResource(R.string.user_blocked)
        popupManager.showMessage(SnackbarMessage.InfoMessage(title = title, message = message))
    }

    private suspend fun showUserNotApproved() {
        val title = StringResource(R.string.loginError)
        val message = StringResource(R.string.user_not_approved)
        popupManager.showMessage(SnackbarMessage.InfoMessage(title = title, message = message))
    }

    private suspend fun showUserUnauthorised() {
        val title = StringResource(R.string.loginError)
        val message = StringResource(R.string.user_unauthorised)
        popupManager.showMessage(SnackbarMessage.InfoMessage(title = title, message = message))
    }

    /**
     * Stops the countdown so it no longer updates countdownState once the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
    }

}
