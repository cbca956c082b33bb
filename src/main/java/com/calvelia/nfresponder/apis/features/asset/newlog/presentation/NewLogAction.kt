package com.calvelia.nfresponder.apis.features.asset.newlog.presentation

import com.calvelia.nfresponder.apis.features.asset.domain.Asset

/**
 * What the new log screen asks of its view model.
 */
sealed interface NewLogAction {
    /** The screen was opened for this asset. */
    data class Submit(val asset: Asset) : NewLogAction

    /** System back. */
    data object Back : NewLogAction

    data object CancelAction : NewLogAction

    data object SaveAction : NewLogAction

    data class MessageChangedAction(val message: String) : NewLogAction
}
