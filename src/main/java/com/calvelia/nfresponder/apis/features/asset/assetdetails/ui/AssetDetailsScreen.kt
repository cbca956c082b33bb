/*
 * Connects the asset details view model to the host's callbacks. It gets the view model from Koin
 * and collects its state in a lifecycle-aware way. It routes system back presses to the view model
 * as actions, then listens for one-off effects and maps each one to a host callback. The given
 * asset is sent once as Init.
 */
package com.calvelia.nfresponder.apis.features.asset.assetdetails.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsAction
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsEffect
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsViewModel
import com.calvelia.nfresponder.apis.features.asset.domain.Asset
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.compose.koinViewModel

@Composable
fun AssetDetailsScreen(
    asset: Asset,
    onBackClicked: () -> Unit,
    openZoomableImageScreen: (String) -> Unit,
    openNewIncidentFlow: (Asset) -> Unit,
    openNewLogFlow: (Asset) -> Unit
) {
    val viewModel = koinViewModel<AssetDetailsViewModel>()
    val viewModelState by viewModel.state.collectAsStateWithLifecycle()

    // Back presses become a Back action, so the screen closes only when the view model emits
    // Close.
    BackHandler(onBack = { viewModel.actionSubmitter(AssetDetailsAction.Back) })

    LaunchedEffect(Unit) {
        // With collectLatest, a new effect cancels the handling of the previous one if that
        // handling is still running.
        viewModel.eventFlow.collectLatest {
            when (it) {
                is AssetDetailsEffect.Close -> onBackClicked()
                is AssetDetailsEffect.OpenZoomableImage -> openZoomableImageScreen(it.url)
                is AssetDetailsEffect.OpenNewIncident -> openNewIncidentFlow(it.asset)
                is AssetDetailsEffect.OpenNewLog -> openNewLogFlow(it.asset)
            }

        }
    }
    AssetDetailsContent(state = viewModelState.uiState, action = { viewModel.actionSubmitter(it) })
    // The Unit key runs this once per entry into composition. A recreated activity sends Init
    // again to the retained view model.
    LaunchedEffect(Unit) {
        viewModel.actionSubmitter(AssetDetailsAction.Init(asset))
    }
}
