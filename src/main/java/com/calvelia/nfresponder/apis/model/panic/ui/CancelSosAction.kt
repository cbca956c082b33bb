/*
 * Inputs the Cancel SOS screen sends to its view model: two field changes that carry values and
 * three commands that carry none.
 */
package com.calvelia.nfresponder.apis.model.panic.ui

sealed class CancelSosAction {
    data class PasswordChanged(val password: String) : CancelSosAction()
    data class ReasonSelected(val reason: String): CancelSosAction()
    data object Confirm : CancelSosAction()
    data object CloseScreen : CancelSosAction()
    data object DismissErrorDialog : CancelSosAction()
}
