package com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation

import com.calvelia.nfresponder.apis.features.asset.domain.Asset

/**
 * One-off events the image lookup view model sends to its screen.
 */
sealed interface ZenbeTixEffect {
    data object NavigateBack : ZenbeTixEffect
    data object CloseDialog : ZenbeTixEffect
    data object OpenPicker : ZenbeTixEffect
    data class OpenUrl(val url: String) : ZenbeTixEffect
    data class AssetSelected(val asset: Asset) : ZenbeTixEffect
}
