/*
 * Hosts the new-log form by getting NewLogViewModel from Koin and collecting its state in a
 * lifecycle-aware way. It sends every user action, plus the system back press, to actionSubmitter.
 * Two effects start on first composition: one listens on eventFlow for navigation effects, and the
 * other submits the asset passed in. Drawing is left to NewLogContent, which gets only
 * state.uiState.
 */
package com.calvelia.nfresponder.apis.features.asset.newlog.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.newlog.ui.NewLogContent
import com.calvelia.nfresponder.apis.features.asset.domain.Asset
import com.calvelia.nfresponder.apis.features.asset.newlog.presentation.NewLogAction
import com.calvelia.nfresponder.apis.features.asset.newlog.presentation.NewLogEffect
import com.calvelia.nfresponder.apis.features.asset.newlog.presentation.NewLogViewModel
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.compose.koinViewModel

/**
 * Screen wrapper for adding a new log to an asset.
 */
@Composable
fun NewLogScreen(
    asset: Asset,
    onBack: () -> Unit
) {
    val viewModel = koinViewModel<NewLogViewModel>()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on Unit, this collector starts once when the screen enters composition and is
    // cancelled when it leaves. collectLatest drops an unfinished handler if a newer event
    // arrives.
    LaunchedEffect(Unit) {
        viewModel.eventFlow.collectLatest { event ->
            when (event) {
                is NewLogEffect.GoBack -> onBack()
                is NewLogEffect.FinishWithSuccess -> {
                    // On a successful finish the toast is shown first and the screen is left
                    // afterwards, so the message still appears after navigation.
                    Toast.makeText(
                        context,
                        "Log created successfully!",
                        Toast.LENGTH_SHORT
                    ).show()
                    onBack()
                }
            }
        }
    }

    // Initialize the state with the passed asset
    LaunchedEffect(Unit) {
        viewModel.actionSubmitter(NewLogAction.Submit(asset))
    }

    // Handle physical back button presses
    BackHandler {
        // A back press is handed to the view model instead of calling onBack here, so this screen
        // calls onBack only when the collector above receives an effect.
        viewModel.actionSubmitter(NewLogAction.Back)
    }

    // Extract UI state and hand off to the NewLog composable
    NewLogContent(
        state = state.uiState,
        action = { action -> viewModel.actionSubmitter(action) }
    )
}
