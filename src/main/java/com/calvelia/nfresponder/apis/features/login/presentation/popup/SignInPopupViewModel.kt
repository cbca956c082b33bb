/*
 * Exposes the shared popup holder's state to the UI unchanged and clears its message when the
 * popup is dismissed.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.popup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.snackbar.SnackbarStateHolder
import kotlinx.coroutines.launch

internal class SignInPopupViewModel(
    private val popupManager: SnackbarStateHolder,
) : ViewModel() {
    val state = popupManager.state

    fun dismiss() {
        // Returns at once, and the clear runs later in viewModelScope.
        viewModelScope.launch { popupManager.clearMessage() }
    }
}
