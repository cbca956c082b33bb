package assetstate

import com.calvelia.nfresponder.apis.features.asset.domain.Asset

/**
 * Domain state of the asset details screen: the asset shown, null until one is set.
 */
data class AssetScreenState(
    val asset: Asset? = null,
)
