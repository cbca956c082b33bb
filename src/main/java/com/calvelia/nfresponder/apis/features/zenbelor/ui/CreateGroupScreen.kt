/*
 * Hosts a two-step group-creation flow, rendering one step from the view model's state and turning
 * its one-off effects into navigation callbacks. Both steps and system back presses send actions
 * through the same actionSubmitter. The view model therefore decides step changes and navigation,
 * and this screen only reacts to the state and effects it emits.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import app.resources.ViewModelState
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEffect
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupUiState
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupViewModel
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.compose.koinViewModel

@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onOpenChatRequested: (Channel) -> Unit,
    onCloseFlow: () -> Unit,
) {
    // Use koinViewModel scoped to the current LocalViewModelStoreOwner
    val viewModel = koinViewModel<CreateGroupViewModel>(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
    )
    // State is collected only while the lifecycle is at least STARTED, so values emitted in the
    // background show up on return as the latest one.
    val viewModelState: ViewModelState<CreateGroupUiState, Unit> by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) {
        // Collection starts once when the screen enters composition and is cancelled when it
        // leaves; collectLatest drops an unfinished handler if a newer effect arrives.
        viewModel.eventFlow.collectLatest { effect ->
            when (effect) {
                is MelsaDexEffect.OpenChatScreen -> {
                    onOpenChatRequested(effect.channel)
                }

                MelsaDexEffect.GoBack -> {
                    onBack()
                }

                MelsaDexEffect.CloseFlow -> {
                    onCloseFlow()
                }
            }
        }
    }

    // Route system back presses to the view model while this screen is shown.
    BackHandler { viewModel.actionSubmitter.invoke(MelsaDexEvent.BackClicked) }

    val currentState = viewModelState.uiState

    // Only the screen field picks the step, so switching it swaps content while the same view
    // model and state carry over.
    when (currentState.screen) {
        CreateGroupUiState.ScreenType.PICK_PEOPLE -> {
            CreateGroupContent(
                state = currentState,
                action = { action ->
                    viewModel.actionSubmitter(action)
                }
            )
        }

        CreateGroupUiState.ScreenType.FINALIZE_GROUP_CREATION -> {
            FinalizeGroupContent(
                state = currentState,
                onAction = { action ->
                    viewModel.actionSubmitter(action)
                }
            )
        }
    }
}
