/*
 * Turns Cancel SOS actions into state updates and one-off effects. Typing a password and picking a
 * reason both go through updateInputs, which stores both values and works out from the config
 * whether confirm is allowed. Confirm sends only the inputs the config asks for to the service,
 * then emits a success effect or fills the error-dialog fields. All state lives in uiStateFlow,
 * which starts from the config and the parsed reasons.
 */
package com.calvelia.nfresponder.apis.model.panic.ui

import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import app.panic.CancelSosService
import app.panic.ui.CancelSosUiState

class CancelSosViewModel(
    private val repository: CancelSosService,
    config: CancelSosConfig,
    reasonsString: String,
) : BaseViewModel<CancelSosUiState, Unit, CancelSosAction, CancelSosEffect>(
    CancelSosUiState(
        config = config,
        reasons = parseReasons(reasonsString)
    ),
    Unit
) {

    companion object {
        // Reasons arrive as one '|'-separated string; blank entries are dropped.
        private fun parseReasons(input: String): List<String> {
            // For example " A | |B " gives ["A", "B"]; a blank input returns at once without
            // splitting.
            if (input.isBlank()) return emptyList()
            return input.split("|").map { it.trim() }.filter { it.isNotEmpty() }
        }
    }

    /**
     * The domain side carries no data and emits a single Unit.
     */
    override val domainFlow: Flow<Unit> = flow {
        emit(Unit)
    }

    /**
     * Each input action carries only one of the two fields, so the other is read back from the
     * current state. A null reason is passed on as "", so after the first input selectedReason
     * holds an empty string instead of null.
     */
    override suspend fun handleAction(action: CancelSosAction) {
        when (action) {
            is CancelSosAction.PasswordChanged -> updateInputs(
                password = action.password,
                reason = uiStateFlow.value.selectedReason ?: ""
            )

            is CancelSosAction.ReasonSelected -> updateInputs(
                password = uiStateFlow.value.password,
                reason = action.reason
            )

            CancelSosAction.Confirm -> performCancelSos()
            // Clears the title to an empty string, not to the "Error" default.
            CancelSosAction.DismissErrorDialog -> uiStateFlow.update {
                it.copy(
                    errorMessage = "",
                    errorDialogTitle = "",
                    showErrorDialog = false,
                )
            }

            // Closing the screen is sent out as an effect instead of a state change.
            CancelSosAction.CloseScreen -> eventSubmitter.invoke(CancelSosEffect.CloseSosScreen)
        }
    }

    private suspend fun performCancelSos() {

        // Loading is turned on before the request and turned off at the end of this method.
        uiStateFlow.update { it.copy(isLoading = true) }

        // This read comes after the loading update, so it holds the latest inputs.
        val state = uiStateFlow.value
        // Only send the inputs that the current config asks for.
        val password = when (state.config) {
            CancelSosConfig.PASSWORD,
            CancelSosConfig.PASSWORD_AND_REASON -> state.password
            else -> null
        }
        val reason = when (state.config) {

            CancelSosConfig.REASON,
            CancelSosConfig.PASSWORD_AND_REASON -> state.selectedReason

            else -> null
        }
        // UnknownHostException is a subclass of IOException, so its catch must come first to show
        // the no-network message. Other exceptions are not caught here.
        try {
            val response = repository.cancel(password, reason)

            // A failed response only opens the error dialog and emits no effect.
            if (response.isSuccessful) {
                eventSubmitter.invoke(CancelSosEffect.CancelSosSuccess)
            } else {
                uiStateFlow.update {
                    it.copy(
                        errorMessage = "Failed to cancel SOS please try again",
                        errorDialogTitle = "Error",
                        showErrorDialog = true
                    )
                }
            }
        } catch (e: UnknownHostException) {
            uiStateFlow.update {
                it.copy(
                    errorMessage = "No network, Please try again",
                    errorDialogTitle = "Connection Error",
                    showErrorDialog = true
                )
            }
        } catch (e: IOException) {
            uiStateFlow.update {
                it.copy(
                    errorMessage = "Failed to cancel SOS please try again",
                    errorDialogTitle = "Connection Error",
                    showErrorDialog = true
                )
            }
        }
        // Reached after success, a failed response or a network error.
        uiStateFlow.update { it.copy(isLoading = false) }
    }

    private fun updateInputs(password: String, reason: String) {
        val ui = uiStateFlow.value
        val hasReason = reason.isNotEmpty()
        // Four characters are enough to enable confirm: "123" does not, "1234" does.
        val hasPassword = password.length >= 4
        val enabled = when (ui.config) {
            CancelSosConfig.PASSWORD -> hasPassword
            CancelSosConfig.REASON -> hasReason
            CancelSosConfig.PASSWORD_AND_REASON -> hasPassword && hasReason
            // With the NONE config, any input action throws here and the state is not updated.
            CancelSosConfig.NONE -> throw IllegalArgumentException("Screen does not support NONE as config")
        }
        uiStateFlow.update {
            it.copy(
                selectedReason = reason,
                password = password,
                isConfirmEnabled = enabled,
            )
        }
    }
}
