/*
 * Drives the screen where a user enters a six-digit one-time code to recover a password, and
 * limits how often a new code can be requested with a 60-second countdown. Actions from the UI
 * arrive in handleAction and go to handlers that update uiStateFlow, emit focus events through
 * eventSubmitter, call Authentication on the IO dispatcher and show snackbars through
 * popupManager. A countdown coroutine starts on creation and again after each accepted resend,
 * publishing the seconds left in remainingSeconds; resendIfAllowed only calls the server once that
 * value is zero. A verified code navigates to the reset screen with the returned access token.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.forgot

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.forgotpass.FocusAction
import app.forgotpass.ForgotPassAction
import app.forgotpass.ForgotPassState
import app.input.InputWrapper
import app.nav.route.Route
import app.navigation.NavigationDispatcher
import app.resources.PlainText
import app.resources.StringResource
import app.snackbar.SnackbarMessage
import app.snackbar.SnackbarStateHolder
import com.calvelia.nfresponder.apis.R
import logging.Logger
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.authentication.ForgotPasswordOtpResult
import com.calvelia.nfresponder.apis.model.configuration.datastructs.AuthRetcode
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import validation.PinCodeValidator

/**
 * The initial state reads "username" and "domainArg" from the saved navigation arguments, and uses
 * empty strings when either is missing; the domain-level state is Unit.
 */
class ForgotPassViewModel(
    private val authentication: Authentication,
    private val popupManager: SnackbarStateHolder,
    private val navigationDispatcher: NavigationDispatcher,
    savedStateHandle: SavedStateHandle
) :
    BaseViewModel<ForgotPassState, Unit, ForgotPassAction, FocusAction>(
        ForgotPassState(
            username = savedStateHandle["username"] ?: "",
            domain = savedStateHandle["domainArg"] ?: ""
        ),
        Unit
    ) {

    /**
     * Seconds left before a new code may be requested, where 0 means a resend is allowed; it holds
     * 0 only until the first countdown coroutine runs.
     */
    private val _remainingSeconds = MutableStateFlow(0L)
    val remainingSeconds: StateFlow<Long> = _remainingSeconds
    /**
     * Holds the single countdown in progress; startTimer replaces whatever job is held here.
     */
    private var timerJob: Job? = null

    init {
        startTimer()
    }

    /**
     * Cancelling the previous job first stops two countdowns from writing interleaved values into
     * _remainingSeconds.
     */
    fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // Set before collecting so readers see the full 60 as soon as the coroutine starts.
            _remainingSeconds.value = 60

            createCountdownFlow(60)
                .collect { seconds ->
                    _remainingSeconds.value = seconds
                    if (seconds == 0L) {
                        // After 0 is emitted, the flow would still wait another second and then
                        // stop at -1; cancelling here ends the coroutine during that last delay.
                        timerJob?.cancel()
                    }
                }
        }
    }


    /**
     * A click while the counter shows, say, 42 only logs and sends nothing, and the countdown
     * keeps running.
     */
    suspend fun resendIfAllowed() {
        if (_remainingSeconds.value == 0L) {
            Logger.log("Request triggered successfully!")
            requestNewOtp()
        } else {
            Logger.log("Request blocked. Time remaining: ${_remainingSeconds.value}s")
        }
    }


    /**
     * Emits startValue down to 0 inclusive, one value per second, so createCountdownFlow(60)
     * yields 61 values, from 60 to 0, over about 60 seconds.
     */
    private fun createCountdownFlow(startValue: Long): Flow<Long> = flow {
        var countdown = startValue
        while (countdown >= 0) {
            emit(countdown) // Emit the current value first
            delay(1000L)    // Wait for 1 second
            countdown--
        }
    }

    /**
     * domainFlow returns this single-value flow, so the base class receives one Unit as its domain
     * state.
     */
    private val events: Flow<Unit> = flowOf(Unit)

    override val domainFlow: Flow<Unit> get() {
        return events
    }

    /**
     * The when covers each ForgotPassAction case; DigitClicked only sends the view a keyboard
     * update event.
     */
    override suspend fun handleAction(action: ForgotPassAction) {
        when (action) {
            is ForgotPassAction.CodeValueChange -> onOtpChanged(action.code)
            is ForgotPassAction.NextClicked -> onNextClicked()
            is ForgotPassAction.ResendCodeClicked -> onResendClicked()
            is ForgotPassAction.CancelClicked -> onBackClicked()
            is ForgotPassAction.DigitClicked -> eventSubmitter(FocusAction.UpdateKeyboard(true))
        }
    }

    /**
     * Focus is cleared before the navigation call that leaves the screen.
     */
    private suspend fun onBackClicked() {
        eventSubmitter(FocusAction.ClearFocus)
        navigationDispatcher.navigateUp()
    }

    /**
     * The result from PinCodeValidator is stored as the input's error next to the text, so it is
     * refreshed on every keystroke.
     */
    private fun onOtpChanged(code: String) {

        val validatedResult = PinCodeValidator.validate(code)
        val inputWrapper = InputWrapper(code, error = validatedResult)

        // Input longer than six characters is dropped, not truncated: typing a seventh digit onto
        // "123456" leaves the state at "123456".
        if (code.length <= 6) {
            uiStateFlow.update {
                it.copy(code = inputWrapper)
            }
        }
    }

    /**
     * A USER_NOT_FOUND outcome is treated as accepted and also clears the entered code and
     * restarts the countdown. Any other failure only shows a message and leaves the counter at 0,
     * so the user can retry at once.
     */
    private suspend fun requestNewOtp() {
        withContext(Dispatchers.IO) {
            val authenticationResult = authentication.requestForgotPasswordOtp(
                state.value.uiState.username
            )

            Logger.log("Second Authentication returned with outcome: ${authenticationResult.outcome}")
            Logger.log("Second Authentication isSuccess: ${authenticationResult.isSuccess}")

            // USER_NOT_FOUND is handled like a successful request
            if (!authenticationResult.isSuccess && authenticationResult.outcome != ForgotPasswordOtpResult.Outcome.USER_NOT_FOUND) {
                showOtpResultMessage(authenticationResult)
            }
            else{
                uiStateFlow.update {
                    it.copy(code = InputWrapper())
                }
                startTimer()
            }
        }


    }

    /**
     * Nothing is sent unless exactly six characters are entered; shorter input only clears focus.
     */
    private suspend fun onNextClicked() {
        eventSubmitter(FocusAction.ClearFocus)

        if (state.value.uiState.code.value.length == 6) {

            // The state is read inside the IO block, so the request uses the values present when
            // the request starts.
            withContext(Dispatchers.IO) {
                val authenticationResult = authentication.authenticateWithOtp(
                    state.value.uiState.displayDomain,
                    state.value.uiState.username,
                    state.value.uiState.code.value

                )

                Logger.log("Second Authentication returned with retcode: ${authenticationResult.httpRetcode}")
                Logger.log("Second Authentication isSuccess: ${authenticationResult.isSuccess}")

                // On success, the access token from the server goes into the reset-password route;
                // on failure, handleAuthFailure resets isLoading and shows the cause.
                if (authenticationResult.isSuccess) {
                    navigationDispatcher.navigate(Route.ResetPass(authenticationResult.accessToken))

                } else {
                    handleAuthFailure(authenticationResult)
                }
            }
        }
    }

    private suspend fun onResendClicked() {
        eventSubmitter(FocusAction.ClearFocus)
        resendIfAllowed()
    }

    /**
     * Outcomes without their own entry here use the failed_to_send text.
     */
    private suspend fun showOtpResultMessage(result: ForgotPasswordOtpResult) {
        val message = when (result.outcome) {
            ForgotPasswordOtpResult.Outcome.SENT_SUCCESSFULLY -> R.string.sent_successfully
            ForgotPasswordOtpResult.Outcome.INVALID_EMAIL_OR_PHONE_NUMBER -> R.string.error_invalid_email_or_phone
            ForgotPasswordOtpResult.Outcome.PASSWORD_EXPIRED -> R.string.password_expired
            ForgotPasswordOtpResult.Outcome.UNAUTHORISED -> R.string.user_unauthorised
            else -> R.string.failed_to_send
        }

        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                message = StringResource(message)
            )
        )
    }

    /**
     * Clears the loading flag first, then maps the server's error code to one snackbar. AllOk
     * shows nothing, and codes not listed use the server's error message.
     */
    private suspend fun handleAuthFailure(authenticationResult: ServerDetails.Auth) {
        uiStateFlow.update {
            it.copy(
                isLoading = false,
            )
        }
        when (authenticationResult.errorCode) {
            AuthRetcode.AllOk -> {}
            AuthRetcode.InvalidUserNameOrPassword -> showInvalidCredentialsError(
                authenticationResult.errorMessage
            )

            AuthRetcode.UserNotAuthorized -> showUserUnauthorisedError()
            AuthRetcode.UserNotApproved -> showUserNotApprovedError()
            AuthRetcode.UserLockedOut-> showUserBlockedError()

            AuthRetcode.ResetKeyInvalid -> showResetKeyInvalidError()
            AuthRetcode.ResetKeyExpired -> showOtpExpiredError()
            AuthRetcode.TwoPhaseAuthRequired -> TODO()
            AuthRetcode.TwoPhaseAuthRequiredButNotPossible -> showTwoPhaseNotPossibleError()
            AuthRetcode.UnknownReason -> showUnknownError()
            else -> showGenericLoginError(authenticationResult.errorMessage)
        }
    }

    /**
     * This helper and the ones after it each show one snackbar titled with the loginError string
     * and differ only in the message.
     */
    private suspend fun showUserUnauthorisedError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.user_unauthorised)
            )
        )
    }

    private suspend fun showOtpExpiredError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.otp_expired)
            )
        )
    }

    private suspend fun showUserBlockedError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.user_blocked)
            )
        )
    }

    private suspend fun showUserNotApprovedError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.user_not_approved)
            )
        )
    }

    /**
     * The server's message is shown as plain text when present; a null message uses the connection
     * error string.
     */
    private suspend fun showInvalidCredentialsError(message: String?) {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = message?.let { PlainText(it) } ?: StringResource(R.string.connectionError)
            )
        )
    }


    private suspend fun showResetKeyInvalidError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.resetKeyInvalid)
            )
        )
    }

    private suspend fun showTwoPhaseNotPossibleError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.twoPhaseAuthNotPossibleMessage)
            )
        )
    }

    private suspend fun showUnknownError() {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = StringResource(R.string.unknown_error)
            )
        )
    }

    /**
     * Used for error codes with no message of their own, with the same null handling as
     * showInvalidCredentialsError.
     */
    private suspend fun showGenericLoginError(message: String?) {
        popupManager.showMessage(
            SnackbarMessage.InfoMessage(
                title = StringResource(R.string.loginError),
                message = message?.let { PlainText(it) } ?: StringResource(R.string.connectionError)
            )
        )
    }

    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel() // Stop the timer coroutine when the ViewModel is destroyed
    }
}
