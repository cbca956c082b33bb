package com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation

import com.calvelia.nfresponder.apis.features.asset.domain.Asset

/**
 * What the asset details screen asks of its view model.
 */
sealed class AssetDetailsAction {
    /** The screen was opened with this asset. */
    data class Init(val asset: Asset) : AssetDetailsAction()

    /** System back. */
    data object Back : AssetDetailsAction()

    /** The top bar's close button. */
    data object Close : AssetDetailsAction()

    /** The error dialog was dismissed. */
    data object Menu : AssetDetailsAction()

    /** First menu item: new incident for the asset. */
    data object MenuFirst : AssetDetailsAction()

    /** Second menu item: new log for the asset. */
    data object MenuSecond : AssetDetailsAction()

    /** The log tab came to the foreground. */
    data object Refresh : AssetDetailsAction()

    data class ImageClicked(val url: String) : AssetDetailsAction()
}
