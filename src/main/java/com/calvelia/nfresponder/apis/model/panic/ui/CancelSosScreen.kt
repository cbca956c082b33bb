/*
 * Binds CancelSosViewModel to the Compose UI. Its state flow drives CancelSosContent, and user
 * actions go to the view model's actionSubmitter. One-off effects map success to onSuccess and
 * close to onClose.
 */
package com.calvelia.nfresponder.apis.model.panic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
internal fun CancelSosScreen(
    viewModel: CancelSosViewModel,
    onSuccess: () -> Unit,
    onClose: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    
    // The Unit key starts collection once, and it runs until the composable leaves composition.
    LaunchedEffect(Unit) {
        viewModel.eventFlow.collect { event ->
            when (event) {
                is CancelSosEffect.CancelSosSuccess -> onSuccess()
                CancelSosEffect.CloseSosScreen -> onClose()
            }
        }
    }
    
    CancelSosContent(
        state = state,
        action = { action -> viewModel.actionSubmitter.invoke(action) }
    )
}
