/*
 * Shows a Material alert dialog with an optional title, a message, an optional confirm button and
 * a dismiss button, with all text resolved from UiText or StringResource. SimpleInfoDialog reuses
 * it as a one-button notice. Each button calls onDismiss before its own action, so a caller that
 * hides the dialog in onDismiss sees it closed before the action runs.
 */
package app.dialogs

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.resources.StringResource
import app.resources.UiText
import app.resources.resolveText
import theme.ColorTokens
import com.calvelia.nfresponder.apis.R

@Composable
fun InfoDialog(
    modifier: Modifier = Modifier,
    title: UiText? = null,
    message: UiText,
    confirmText: StringResource = StringResource(R.string.action_yes),
    dismissText: StringResource = StringResource(R.string.action_no),
    confirmAction: (() -> Unit)? = null,
    negativeAction: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls only onDismiss, never negativeAction or
    // confirmAction.
    AlertDialog(
        modifier = modifier,
        onDismissRequest = onDismiss,
        confirmButton = {
            if (confirmAction != null) {
                // When confirmAction is null, the confirm slot renders nothing and only the
                // dismiss button is shown.
                TextButton(onClick = {
                    onDismiss()
                    confirmAction()
                }) {
                    Text(
                        text = confirmText.resolveText(),
                        color = ColorTokens.confirmButtonText,
                        style = MaterialTheme.typography.button
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = {
                onDismiss()
                negativeAction()
            }) {
                Text(
                    text = dismissText.resolveText(),
                    color = ColorTokens.dialogText,
                    style = MaterialTheme.typography.button
                )
            }
        },
        title = {
            if (title != null) {
                // When title is null, the dialog has no title text. The title colour is fixed
                // black, while the other texts use theme tokens.
                Text(
                    text = title.resolveText(),
                    color = Color.Black,
                    style = MaterialTheme.typography.h6
                )
            }
        },
        text = {
            Text(
                text = message.resolveText(),
                color = ColorTokens.dialogText,
                style = MaterialTheme.typography.body1
            )
        },
        shape = RoundedCornerShape(10.dp)
    )
}

@Composable
fun SimpleInfoDialog(
    modifier: Modifier = Modifier,
    title: UiText? = null,
    message: UiText,
    dismissText: StringResource = StringResource(R.string.action_ok),
    onDismiss: () -> Unit
) {
    // Passes no confirmAction, so only one button is shown. Because negativeAction does nothing,
    // pressing that button only runs onDismiss.
    InfoDialog(
        modifier = modifier,
        title = title,
        message = message,
        dismissText = dismissText,
        negativeAction = {},
        onDismiss = onDismiss
    )
}
