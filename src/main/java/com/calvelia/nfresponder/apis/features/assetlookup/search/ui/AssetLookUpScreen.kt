/*
 * Builds the asset lookup screen. It gets AssetLookUpViewModel from Koin and collects its state in
 * a lifecycle-aware way. It turns the view model's one-off events into the five navigation
 * callbacks. On first composition it sends LoadAssets, and actions from AssetLookUpContent go back
 * through dispatchAction.
 */
package com.calvelia.nfresponder.apis.features.assetlookup.search.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.flowWithLifecycle
import app.assetlookup.AssetLookUpAction
import app.assetlookup.AssetLookUpEvent
import app.assetlookup.AssetLookUpState
import app.assetlookup.UiAssetLookUpState
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.compose.koinViewModel
import app.resources.ViewModelState

@Composable
fun AssetLookUpScreen(
    onVideoStreamClick: () -> Unit,
    onZenbeTixClick: () -> Unit,
    onAssetLookUpClick: () -> Unit,
    onQrCodeClick: () -> Unit,
    onExternalDatabaseClick: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val viewModel = koinViewModel<AssetLookUpViewModel>()
    val state = viewModel.state.collectAsStateWithLifecycle()
    val eventFlow = viewModel.eventFlow
    // The remember keys are the flow and the owner, so the lifecycle wrapper is built again only
    // when one of them changes. Flows are not rewrapped on each recomposition.
    val lifecycleAwareEventFlow =
        remember(eventFlow, lifecycleOwner) {
            // Collection runs only while the lifecycle is at least STARTED, so events are not
            // handled while the screen is in the background.
            eventFlow.flowWithLifecycle(lifecycleOwner.lifecycle, Lifecycle.State.STARTED)
        }
    LaunchedEffect(Unit) {
        lifecycleAwareEventFlow.collectLatest { event ->
            when (event) {
                is AssetLookUpEvent.Refresh -> onQrCodeClick()
                AssetLookUpEvent.Idle -> onAssetLookUpClick()
                AssetLookUpEvent.Retry -> onExternalDatabaseClick()
                AssetLookUpEvent.Cancel -> onZenbeTixClick()
                AssetLookUpEvent.Done -> onVideoStreamClick()
            }
        }
    }
    // Keyed on Unit, so LoadAssets goes out once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.actionSubmitter(AssetLookUpAction.LoadAssets)
    }
    AssetLookUpContent(
        state = state.readUiState(),
        action = viewModel::dispatchAction
    )
}

/**
 * Returns the whole ViewModelState, holding both the UI and the domain state. Reading value here
 * means the screen recomposes on each new state.
 */
private fun State<ViewModelState<UiAssetLookUpState, AssetLookUpState>>.readUiState() = value

private fun AssetLookUpViewModel.dispatchAction(action: AssetLookUpAction) {
    actionSubmitter(action)
}
