package app.panic.ui

import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosConfig

/**
 * isConfirmEnabled only changes on input, so it starts false for every config.
 */
data class CancelSosUiState(
    val config: CancelSosConfig,
    val reasons: List<String>,
    val selectedReason: String? = null,
    val password: String = "",
    val isConfirmEnabled: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val errorDialogTitle: String? = null,
    val showErrorDialog: Boolean = false,
)
