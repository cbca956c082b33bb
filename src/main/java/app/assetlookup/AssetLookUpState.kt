/*
 * Holds the asset look-up list, which starts empty until something fills it.
 */
package app.assetlookup

import com.calvelia.nfresponder.apis.features.config.model.AssetLookUpValue

data class AssetLookUpState(
    val list:List<AssetLookUpValue> = emptyList(),
)
