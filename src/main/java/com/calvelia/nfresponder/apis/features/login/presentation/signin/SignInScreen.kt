/*
 * Hosts the sign-in screen: it takes its ViewModel from Koin, renders the collected state through
 * SignInContent and sends every UI action back to actionSubmitter. One-off events arrive on a
 * separate flow, and SendLog becomes a LogCatCollector.sendLog call on the hosting activity.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.signin

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.signin.SignInAction
import app.signin.SignInEvent
import com.calvelia.nfresponder.apis.features.notification.ui.findActivity
import com.calvelia.nfresponder.apis.utils.logcat.LogCatCollector
import org.koin.androidx.compose.koinViewModel
import signin.SignInContent
import kotlinx.coroutines.flow.collectLatest

@Composable
fun SignInScreen() {
    val viewModel = koinViewModel<SignInViewModel>()
    val viewState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Back press is intercepted and submitted as ContinueClicked rather than leaving the screen.
    BackHandler(onBack = { viewModel.actionSubmitter(SignInAction.ContinueClicked) })

    // Keyed on Unit, so collection starts once and lasts as long as this composition.
    LaunchedEffect(Unit) {
        viewModel.eventFlow.collectLatest { event ->
            when (event) {
                // If no activity is found from the context, the event is dropped.
                SignInEvent.SendLog -> findActivity(context)?.let { LogCatCollector.sendLog(it) }
            }
        }
    }

    SignInContent(
        state = viewState,
        action = { viewModel.actionSubmitter(it) },
    )
}
