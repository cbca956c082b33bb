/*
 * View model for a password reset screen. It keeps the new and confirm password fields in UI
 * state, checks them on each edit, and on confirm asks the authentication service to set the new
 * password. Actions arrive through handleAction: edits store the value and the PasswordChecker
 * errors in newPass or confirmPass, and Confirm reads that state back to decide whether to call
 * the service. The access token is read from SavedStateHandle once, at construction. The outcome
 * is shown through the snackbar holder, and only a successful change leads on to the sign-in
 * route. The domain side carries no data: its flow emits a single Unit.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.newpass

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.authentication.ChangePasswordResult.Code
import com.calvelia.nfresponder.apis.model.authentication.isSuccess
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import app.navigation.NavigationDispatcher
import app.password.PasswordChecker
import app.password.reset.ResetPassAction
import app.password.reset.ResetPassState
import app.resources.PlainText
import app.resources.StringResource
import app.nav.route.Route
import app.snackbar.SnackbarMessage
import app.snackbar.SnackbarStateHolder

class ResetPassViewModel(
    private val authentication: Authentication,
    private val popupManager: SnackbarStateHolder,
    private val navigationDispatcher: NavigationDispatcher,
    savedStateHandle: SavedStateHandle,
) : BaseViewModel<ResetPassState, Unit, ResetPassAction, Unit>(
    initialUiState = ResetPassState(),
    initialDomainState = Unit
) {
    /**
     * flowOf(Unit) emits one value and then completes; domainFlow hands back this same instance
     * each time.
     */
    private val events = flowOf(Unit) // dummy events flow, we don't need it here

    init {
        // A missing "accessToken" entry becomes an empty string, so the state's accessToken is
        // never null.
        val savedAccessToken = savedStateHandle.get<String>(
            "accessToken"
        ) ?: ""
        uiStateFlow.update {
            it.copy(accessToken = savedAccessToken)
        }
    }

    /**
     * Each action maps to exactly one handler; NavigateUp goes straight to the dispatcher and does
     * not touch state.
     */
    override suspend fun handleAction(action: ResetPassAction) {
        when (action) {
            ResetPassAction.NavigateUp -> navigationDispatcher.navigateUp()

            is ResetPassAction.NewPasswordChanged -> onNewPasswordChanged(action.value)

            is ResetPassAction.ConfirmPasswordChanged -> {
                onConfirmPasswordChanged(action.value)
            }

            ResetPassAction.Confirm -> onConfirm()
        }
    }

    /**
     * The steps run in order: the match check, then the interaction and error check, then the
     * service call. A failure at either check returns before any network work.
     */
    private suspend fun onConfirm() {
        // Check passwords match
        if (!state.value.uiState.hasMatchingPasswords) {
            // The mismatch error goes on the confirm field, which then shows it.
            val confirmError = R.string.tv_password_must_match
            val updated = state.value.uiState.confirmPass.copy(error = confirmError)
            uiStateFlow.update {
                it.copy(confirmPass = updated)
            }
            Logger.log("Passwords do not match")
            return
        }

        // Ensure both fields have been interacted with and no errors
        if (state.value.uiState.newPass.isInteractedWithoutError &&
            state.value.uiState.confirmPass.isInteractedWithoutError
        ) {

            // Switching to Dispatchers.IO suspends the caller until the change-password request
            // returns. State is read inside the block, so the values sent are the ones current at
            // that moment.
            withContext(Dispatchers.IO) {// Perform change-password on IO
                // If the password is not expired and no access token is present, Confirm ends here
                // with no request and no message.
                if(state.value.uiState.passwordExpired || state.value.uiState.accessTokenPresent) {
                    val secondResponse = authentication.changeForgottenPassword(
                        accessToken = state.value.uiState.accessToken,
                        newPassword = state.value.uiState.newPass.value,
                        confirmPassword = state.value.uiState.confirmPass.value
                    )
                    Logger.log("Second Authentication returned with retcode: " + secondResponse.result)
                    Logger.log("Second Authentication isSuccess: " + secondResponse.isSuccess)

                    // On success, navigation waits for the snackbar to be dismissed. The dismiss
                    // callback is not a suspend function, so it launches the navigate call in
                    // viewModelScope.
                    if (secondResponse.isSuccess) {

                        val message = SnackbarMessage.InfoMessage(
                            message = StringResource(R.string.passwordChangedSuccessfully),
                            dismiss = {
                                // Navigate back to the Sign-In screen
                                Logger.log("Password changed successfully, navigating back to sign in")
                                viewModelScope.launch {
                                    navigationDispatcher.navigate(
                                        destination = Route.SignIn,
                                    )
                                }
                            }
                        )
                        popupManager.showMessage(message)
                    } else {
                        // A non-empty server message wins over the local text mapped from the
                        // result code.
                        if (!secondResponse.serverMessage.isNullOrEmpty()) {
                            popupManager.showMessage(
                                SnackbarMessage.InfoMessage(
                                    title = StringResource(R.string.error),
                                    message = PlainText(secondResponse.serverMessage!!)
                                )
                            )
                        } else {
                            // Known result codes map to their own strings. For example,
                            // PASSWORD_IN_USE shows passwordInUse, and any unlisted code falls
                            // back to serverError.
                            val errorMessage = when (secondResponse.result) {
                                Code.PASSWORD_TOO_SHORT -> R.string.passwordTooShort
                                Code.PASSWORD_IN_USE -> R.string.passwordInUse
                                Code.PASSWORDS_DONT_MATCH -> R.string.passwordsDontMatch
                                else -> R.string.serverError
                            }

                            popupManager.showMessage(
                                SnackbarMessage.InfoMessage(
                                    title = StringResource(R.string.error),
                                    message = StringResource(errorMessage)
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    private fun onConfirmPasswordChanged(newValue: String) {

        // The confirm value is compared with the new password as stored at this moment.
        val errors =
            PasswordChecker.checkPasswordsMatch(
                state.value.uiState.newPass.value,
                newValue
            )
        // A blank value marks the field as not interacted, which keeps Confirm from sending.
        val updated = state.value.uiState.confirmPass.copy(
            value = newValue,
            hasInteracted = newValue.isNotBlank(),
            error = errors
        )
        uiStateFlow.update {
            it.copy(confirmPass = updated)
        }
    }


    private fun onNewPasswordChanged(newValue: String) {

        // passwordExpired is passed as expiredPasswordMode, so the strength rules can differ for
        // an expired password.
        val errors = PasswordChecker.passwordStrengthErrors(
            newValue,
            expiredPasswordMode = state.value.uiState.passwordExpired
        )
        val updated = state.value.uiState.newPass.copy(
            value = newValue,
            hasInteracted = newValue.isNotBlank(),
            error = errors
        )
        uiStateFlow.update {
            it.copy(newPass = updated)
        }
    }


    /**
     * The getter returns the stored single-emission flow rather than building a new one.
     */
    override val domainFlow: Flow<Unit> get() {
        return events // dummy events flow, we don't need it here
    }
}
