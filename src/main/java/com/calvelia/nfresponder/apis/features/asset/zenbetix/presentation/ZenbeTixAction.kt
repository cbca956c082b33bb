package com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation

/**
 * What the image lookup screen asks of its view model.
 */
sealed interface ZenbeTixAction {
    data object Back : ZenbeTixAction
    data object Close : ZenbeTixAction
    data object Dismiss : ZenbeTixAction
    data object ShowDialog : ZenbeTixAction
    data object DismissDialog : ZenbeTixAction
    data object CancelDialog : ZenbeTixAction

    /** An image was picked, as base64 text. */
    data class ImageSelected(val image: String) : ZenbeTixAction

    data class OpenUrl(val url: String) : ZenbeTixAction

    data class AssetClicked(val asset: AssetUploadUiState.Loaded.AssetUiModel) : ZenbeTixAction
}
