/*
 * Exposes a stream of asset lookup value lists along with a refresh trigger.
 */
package app.assets

import com.calvelia.nfresponder.apis.features.config.model.AssetLookUpValue
import kotlinx.coroutines.flow.Flow

interface AssetLookupSource {

    fun observeAssetLookups(): Flow<List<AssetLookUpValue>>
    fun refresh()
}
