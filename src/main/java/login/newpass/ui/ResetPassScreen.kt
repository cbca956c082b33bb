/*
 * Connects the reset-password UI to a ResetPassViewModel obtained from Koin. Its state is
 * collected in a lifecycle-aware way and its uiState is passed to ResetPassContent. Every action,
 * including system back sent as NavigateUp, goes to actionSubmitter.
 */
package login.newpass.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.password.reset.ResetPassAction
import com.calvelia.nfresponder.apis.features.login.presentation.newpass.ResetPassViewModel
import org.koin.androidx.compose.koinViewModel

@Composable
fun ResetPassScreen() {
  val vm: ResetPassViewModel = koinViewModel()
  val state by vm.state.collectAsStateWithLifecycle()

  val onBack: () -> Unit =
    remember(vm) {
      { vm.actionSubmitter(ResetPassAction.NavigateUp) }
    }

  val onAction: (ResetPassAction) -> Unit =
    remember(vm) {
      { vm.actionSubmitter(it) }
    }

  BackHandler(onBack = onBack)

  ResetPassContent(state = state.uiState, action = onAction)
}
