/*
 * Hosts the two-factor screen: it renders the ViewModel's state and countdown through
 * TwoFactorAuthContent and sends UI actions back to actionSubmitter. One FocusRequester is shared
 * by the content and the event collector. This lets ViewModel keyboard events focus whatever the
 * content attaches it to and show or hide the soft keyboard, and ClearFocus drops focus through
 * the focus manager.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.twofactor

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.twofactor.KeyboardEvent
import app.twofactor.TwoFactorEvent
import app.twofactor.ui.TwoFactorAuthContent
import org.koin.androidx.compose.koinViewModel
import kotlinx.coroutines.flow.collectLatest

@Composable
fun TwoFactorAuthScreen() {
    val viewModel = koinViewModel<TwoFactorAuthViewModel>()
    val viewState by viewModel.state.collectAsStateWithLifecycle()
    val secondsLeft by viewModel.countdown.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // remember keeps the same FocusRequester across recompositions, so the one the content holds
    // is the one the events act on.
    val focusRequester = remember { FocusRequester() }

    // Back press is intercepted and submitted as CancelClicked instead of default back navigation.
    BackHandler(onBack = { viewModel.actionSubmitter(TwoFactorEvent.CancelClicked) })

    LaunchedEffect(key1 = Unit) {
        viewModel.eventFlow.collectLatest { event ->
            when (event) {
                is KeyboardEvent.UpdateKeyboard -> {
                    if (event.show) {
                        // Focus is requested first, and the keyboard calls are skipped when no
                        // controller is available.
                        focusRequester.requestFocus()
                        keyboardController?.show()
                    } else {
                        keyboardController?.hide()
                    }
                }

                KeyboardEvent.ClearFocus -> focusManager.clearFocus()
            }
        }
    }

    TwoFactorAuthContent(
        accountId = secondsLeft,
        state = viewState,
        focusRequester = focusRequester,
        action = { viewModel.actionSubmitter(it) },
    )
}
