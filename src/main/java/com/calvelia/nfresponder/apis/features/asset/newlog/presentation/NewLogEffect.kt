/*
 * One-off screen events: close after a saved log, or go back.
 */
package com.calvelia.nfresponder.apis.features.asset.newlog.presentation

sealed interface NewLogEffect {
    data object FinishWithSuccess : NewLogEffect
    data object GoBack : NewLogEffect
}
