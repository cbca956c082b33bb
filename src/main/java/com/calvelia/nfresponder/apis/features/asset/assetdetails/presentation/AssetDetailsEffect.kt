package com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation

import com.calvelia.nfresponder.apis.features.asset.domain.Asset

/**
 * One-off events the asset details view model sends to its screen.
 */
sealed class AssetDetailsEffect {
    data object Close : AssetDetailsEffect()

    data class OpenZoomableImage(val url: String) : AssetDetailsEffect()

    data class OpenNewIncident(val asset: Asset) : AssetDetailsEffect()

    data class OpenNewLog(val asset: Asset) : AssetDetailsEffect()
}
