/*
 * Binds the edit-group ViewModel to Compose. It sends a ScreenCreated event once with the channel
 * type and entity id, forwards UI actions and back presses as events, and renders either the edit
 * or the add-people content by the state's screen type. One-off effects from eventFlow drive
 * navigation, toasts, the result callback and a locally held delete-dialog flag.
 */
package com.calvelia.nfresponder.apis.features.editgroup.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEffect
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupUiState
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupViewModel
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.compose.koinViewModel

@Composable
fun EditGroupScreen(
    goBack: () -> Unit,
    channelType: String,
    entityId: Long,
    onResult: () -> Unit = {}
) {
    val viewModel = koinViewModel<EditGroupViewModel>()
    val state = viewModel.state.collectAsStateWithLifecycle()
    // Dialog visibility lives here, not in the ViewModel state: the ShowDeleteGroupDialog effect
    // sets it, and confirming or dismissing the dialog clears it.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        // Starts once for the composition. collectLatest cancels handling of an effect if a newer
        // one arrives, which does not matter here because each branch finishes synchronously.
        viewModel.eventFlow.collectLatest { effect ->
            when (effect) {
                EditGroupEffect.GoBack -> goBack()
                is EditGroupEffect.ShowToast -> {
                    Toast.makeText(context, effect.message, Toast.LENGTH_SHORT).show()
                }
                EditGroupEffect.ShowDeleteGroupDialog -> showDeleteDialog.value = true
                // Deletion only reports a result to the caller here; leaving the screen still
                // waits for a GoBack effect.
                EditGroupEffect.GroupDeleted -> onResult()
            }
        }
    }

    // Handle back button
    BackHandler {
        // Consumes the system back press, so the screen closes only when the ViewModel answers
        // with GoBack.
        viewModel.actionSubmitter(EditGroupEvent.BackClicked)
    }

    val uiState = state.value.uiState

    // Initialize screen
    LaunchedEffect(Unit) {
        viewModel.actionSubmitter(
            EditGroupEvent.ScreenCreated(
                channelType = channelType,
                entityId = entityId
            )
        )
    }

    when (uiState.screenType) {
        EditGroupUiState.ScreenType.EDIT_GROUP -> {
            EditGroupContent(
                state = uiState,
                action = { viewModel.actionSubmitter(it) },
                isShowingDeleteDialog = showDeleteDialog.value,
                onConfirmDeleteGroupDialog = {
                    showDeleteDialog.value = false
                    viewModel.actionSubmitter(EditGroupEvent.DeleteGroupConfirmed)
                },
                onDismissDeleteGroupDialog = {
                    showDeleteDialog.value = false
                }
            )
        }
        EditGroupUiState.ScreenType.ADD_PEOPLE -> {
            AddMoreMembersContent(
                state = uiState,
                action = { viewModel.actionSubmitter(it) }
            )
        }
    }
}
