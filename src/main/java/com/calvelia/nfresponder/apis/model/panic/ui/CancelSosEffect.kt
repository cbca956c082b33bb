/*
 * One-off results the view model emits: the SOS was cancelled, or the screen was closed.
 */
package com.calvelia.nfresponder.apis.model.panic.ui

sealed class CancelSosEffect {
    data object CancelSosSuccess : CancelSosEffect()
    data object CloseSosScreen : CancelSosEffect()
}
