/*
 * Keeps an observable list of enabled asset look-up options, rebuilt from the server
 * configuration. refresh launches a background fetch through ConfigService. On success, the digits
 * of the matching configuration entry are mapped to AssetLookUpValue and published to a StateFlow
 * that observers read. A failure is only logged and leaves the previous list in place.
 */
package com.calvelia.nfresponder.apis.features.config.repo

import app.assets.AssetLookupSource
import com.calvelia.nfresponder.apis.features.config.model.AssetLookUpValue
import app.config.ConfigDto
import app.config.ConfigService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.Logger

class ConfigRepositoryImpl(private val configApiDataSource: ConfigService) : AssetLookupSource {
    override fun observeAssetLookups(): StateFlow<List<AssetLookUpValue>> {
        return assetLookUps
    }

    override fun refresh() {
        scope.launch {
            val result = configApiDataSource.fetchConfig()
            result.onSuccess { config ->
                updateAssetLookUps(config)
            }
            result.exceptionOrNull()?.let {
                Logger.log("Failed to sync configurations: $it")
            }
        }
    }

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshes still
     * run.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    private val assetLookUpsState = MutableStateFlow<List<AssetLookUpValue>>(emptyList())
    private val assetLookUps: StateFlow<List<AssetLookUpValue>> = assetLookUpsState.asStateFlow()

    // Configuration "311" lists the enabled look-up options, one digit per option.
    private fun updateAssetLookUps(config: ConfigDto) {
        val assetLookUpConfig = config.configurations.firstOrNull { it?.configId == "311" }
        Logger.log("Assets LookUp Config: $assetLookUpConfig")
        val lookUpItems = mutableListOf<AssetLookUpValue>()
        // A missing entry or null value publishes an empty list.
        assetLookUpConfig?.configValue?.forEach {
            try {
                val value = it.digitToInt()
                // Example: "0x5" yields [ASSET_NEAR_ME], because 'x' throws and is logged, and 5
                // matches no option. The list follows the string's order, and a repeated digit
                // adds its option again.
                AssetLookUpValue.values().firstOrNull { it.value == value }?.let {
                    lookUpItems.add(it)
                }
            } catch (e: Exception) {
                Logger.error("Invalid character in assets look up config: $it")
            }
        }
        assetLookUpsState.update { lookUpItems }
    }
}
