/*
 * Shows the sign-in popup view model's current message as a dialog, picks the dialog by message
 * type, and routes its buttons to the message's own actions and to the view model's dismiss.
 */
package app.signin.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dialogs.InfoDialog
import app.dialogs.SimpleInfoDialog
import app.resources.StringResource
import app.snackbar.SnackbarMessage
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.login.presentation.popup.SignInPopupViewModel

@Composable
internal fun SignInPopupGraph(viewModel: SignInPopupViewModel) {
    // Collection runs only while the lifecycle is RESUMED, so no new message is shown while the
    // screen is paused.
    val message by viewModel.state.collectAsStateWithLifecycle(minActiveState = Lifecycle.State.RESUMED)
    when (val msg = message) {
        is SnackbarMessage.TwoActionMessage -> {
            // Missing button texts fall back to the yes and no string resources.
            InfoDialog(
                title = msg.title,
                message = msg.message,
                confirmText = msg.positiveActionText ?: StringResource(R.string.action_yes),
                dismissText = msg.negativeActionText ?: StringResource(R.string.action_no),
                confirmAction = { msg.positiveAction() },
                negativeAction = { msg.negativeAction() },
                onDismiss = { viewModel.dismiss() })
        }
        is SnackbarMessage.ActionMessage -> {
            // Only a confirm text is passed, and the negative action does nothing.
            InfoDialog(
                title = msg.title,
                message = msg.message,
                confirmText = msg.actionText ?: StringResource(R.string.action_yes),
                confirmAction = { msg.action() },
                negativeAction = {},
                onDismiss = { viewModel.dismiss() })
        }
        is SnackbarMessage.InfoMessage -> {
            // Dismissing calls the view model's dismiss before the message's own dismiss.
            SimpleInfoDialog(
                title = msg.title,
                message = msg.message,
                onDismiss = {
                    viewModel.dismiss()
                    msg.dismiss()
                })
        }
        // With no message, nothing is drawn.
        SnackbarMessage.None -> {}
    }
}
