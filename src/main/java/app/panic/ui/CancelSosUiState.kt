package app.panic.ui

import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosConfig

// ---------------------------------------------------------------------------
// UI State
// ---------------------------------------------------------------------------

/**
 * Immutable snapshot of everything the UI needs to render the Cancel SOS flow.
 * isConfirmEnabled only changes on input, so it starts false for every config.
 *
 * @param config Configuration of the cancel flow.
 * @param reasons Cancellation reasons to choose from.
 * @param selectedReason The reason the user has chosen; `null` until they pick one.
 * @param password Raw text entered in the password field.
 * @param isConfirmEnabled Whether the confirm button is enabled.
 * @param isLoading Whether a request is in progress.
 * @param errorMessage Message shown inside the error dialog.
 * @param errorDialogTitle Title for the error dialog. Defaults to `"Error"`.
 * @param showErrorDialog Whether the error dialog is currently visible.
 */
data class CancelSosUiState(
    val config: CancelSosConfig,
    val reasons: List<String> = emptyList(),
    val selectedReason: String? = null,
    val password: String = "",
    val isConfirmEnabled: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String = "",
    val errorDialogTitle: String = "Error",
    val showErrorDialog: Boolean = false
)
