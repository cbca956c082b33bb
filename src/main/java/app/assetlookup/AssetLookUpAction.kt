/*
 * Lists the actions for the asset look-up screen: clicking an asset, stopping loading, and loading
 * assets.
 */
package app.assetlookup

import com.calvelia.nfresponder.apis.features.config.model.AssetLookUpValue

sealed interface AssetLookUpAction {

    data class OnAssetClick(val asset: AssetLookUpValue) : AssetLookUpAction
    data object StopLoading : AssetLookUpAction
    object LoadAssets : AssetLookUpAction
}
