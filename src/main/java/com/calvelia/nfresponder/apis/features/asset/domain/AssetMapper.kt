/*
 * Converts an asset search response into the domain search result, mapping each asset in order and
 * copying its external data field by field, except the dynamic fields, which are flattened.
 */
package com.calvelia.nfresponder.apis.features.asset.domain

import app.asset.api.AssetSearchResponse

private fun AssetSearchResponse.Asset.toAsset(): Asset {
    val externalData = this.externalData
    // Each entry of every dynamic field map becomes one key/value pair
    val dynamicFields = externalData.dynamicFields.flatMap { item ->
        item.entries.map { it.key to it.value }
    }
    // Pairs keep map order and duplicates: [{a=1}, {b=2, a=3}] gives [(a,1), (b,2), (a,3)].
    val data = Asset.ExternalData(
        scoreVal = externalData.scoreVal,
        scoreNumber = externalData.scoreNumber,
        comments = externalData.comments,
        imageUrls = externalData.imageUrls,
        watchlists = externalData.watchlists,
        dynamicFields = dynamicFields
    )

    return Asset(
        assetId,
        assetExternalId,
        displayName,
        pictureUrl,
        assetTypeId,
        assetCategory,
        data
    )
}

fun AssetSearchResponse.toSearchResult(): AssetSearchResult =
    AssetSearchResult(assets = assets.map { it.toAsset() }, total = total)
