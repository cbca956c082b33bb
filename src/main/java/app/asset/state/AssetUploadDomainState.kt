/*
 * Immutable state holding the list of assets, empty by default.
 */
package app.asset.state

import com.calvelia.nfresponder.apis.features.asset.domain.Asset

data class AssetUploadDomainState(
    val assets: List<Asset> = listOf()
)
