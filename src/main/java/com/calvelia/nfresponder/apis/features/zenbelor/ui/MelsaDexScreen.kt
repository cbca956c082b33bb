/*
 * Binds the channel picker UI to AdHocViewModel. User events go up through actionSubmitter, and
 * navigation comes back as events on eventFlow that are turned into the activity's three
 * callbacks.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.AdHocViewModel
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupEvent
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupNavigation
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.compose.koinViewModel

@Composable
fun MelsaDexScreen(onBackClicked: () -> Unit, onOpenChatRequested: (Channel) -> Unit, openCreateGroupScreen: () -> Unit) {

    val viewModel: AdHocViewModel = koinViewModel()
    val state = viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, the collector starts once when the screen enters composition and lives until
    // it leaves, so recompositions don't restart it.
    LaunchedEffect(Unit) {
        viewModel.eventFlow.collectLatest { event ->
            when(event) {
                is CreateGroupNavigation.OpenChatScreen -> {
                    onOpenChatRequested(event.channel)
                }
                is CreateGroupNavigation.OpenCreateGroupScreen -> {
                    openCreateGroupScreen()
                }
                is CreateGroupNavigation.GoBack -> {
                    onBackClicked()
                }
            }
        }
    }

    // System back is routed to the view model instead of finishing directly. Leaving then depends
    // on a GoBack event reaching the collector above.
    BackHandler {
        viewModel.actionSubmitter(CreateGroupEvent.OnBackClicked)
    }

    MelsaDexContent(state = state.value.uiState) { event ->
        viewModel.actionSubmitter(event)
    }
}
