/*
 * Hosts the forgot-password screen. It gets ForgotPassViewModel from Koin, collects its state and
 * remaining-seconds flows in a lifecycle-aware way, and renders ForgotPassContent from them.
 * Actions from the content and the system back button, sent as CancelClicked, both go to
 * model.actionSubmitter. A one-time effect listens to eventFlow and turns FocusAction events into
 * focus and keyboard changes through a FocusRequester shared with the content.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.forgot

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.forgotpass.FocusAction
import app.forgotpass.ForgotPassAction
import kotlinx.coroutines.flow.collectLatest
import login.forgot.ForgotPassContent
import org.koin.androidx.compose.koinViewModel

@Composable
fun ForgotPassScreen() {
    val model: ForgotPassViewModel = koinViewModel()
    val uiState = model.state.collectAsStateWithLifecycle()
    val remainingTime = model.remainingSeconds.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // remember keeps the same FocusRequester across recompositions, so requests reach the field
    // the content attached it to.
    val focusRequester = remember { FocusRequester() }

    BackHandler {
        model.actionSubmitter(ForgotPassAction.CancelClicked)
    }

    // A Unit key starts this collector once when the screen enters composition, and recomposition
    // does not restart it.
    LaunchedEffect(Unit) {
        model.eventFlow.collectLatest {
            when (it) {
                is FocusAction.UpdateKeyboard -> {
                    if (it.show) {
                        // Focus is requested before the keyboard is shown, so input goes to the
                        // focused field; a null keyboardController skips show and hide.
                        focusRequester.requestFocus()
                        keyboardController?.show()
                    } else {
                        keyboardController?.hide()
                    }
                }

                FocusAction.ClearFocus -> focusManager.clearFocus()
            }
        }
    }


    ForgotPassContent(
        resendTimer = remainingTime.value,
        state = uiState.value,
        onAction = {
            model.actionSubmitter(it)
        },
        focusRequester = focusRequester
    )

}
