/*
 * Lays out the two-factor verification screen: a logo at the top, then a centered white card with
 * a message, a six-cell code field, a send button and a resend link, and a cancel button below the
 * card. The composable holds no state of its own. It reads the message text and the current code
 * from the view-model state it is given, and reports every user input as a TwoFactorEvent through
 * the action callback. The keyboard's done action and the send button both emit the same
 * SendClicked event.
 */
package app.twofactor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.layout.Logo
import app.resources.ViewModelState
import app.resources.formatResource
import theme.AccentColor
import app.twofactor.TwoFactorAuthState
import app.twofactor.TwoFactorEvent
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.compose.components.text.DigitalCellsTextField

/**
 * Draws the screen from state and passes input on. focusRequester goes to the code field so the
 * caller can move focus into it, and accountId is used only in the resend label.
 */
@Composable
fun TwoFactorAuthContent(
    accountId: Long,
    state: ViewModelState<TwoFactorAuthState, Unit>,
    focusRequester: FocusRequester,
    action: (TwoFactorEvent) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // Pads the sides and bottom by 40dp but not the top, so the logo starts at the column's
        // top edge.
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 40.dp, end = 40.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo()
            // As the only weighted child, this column takes all the height left under the logo
            // whatever the weight value, because its share is 0.8 / 0.8. Arrangement.Center then
            // centers the card and the cancel button within that space.
            Column(
                modifier = Modifier.fillMaxWidth().weight(0.8f),
                verticalArrangement = Arrangement.Center,
            ) {
                // The background is applied before the padding, so the white rounded card also
                // covers the 24dp inner margin.
                Column(
                    modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(26.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(28.dp))
                    // Spreading a one-element array passes authText as the only format argument.
                    Text(
                        formatResource(R.string.otp_message, *arrayOf(state.uiState.authText)),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(4285558896),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    // Digit taps, each change of value and the keyboard done action each map to
                    // one event. The field shows whatever code the state holds, so typed input
                    // appears only after the caller updates that state.
                    DigitalCellsTextField(
                        length = 6,
                        label = "",
                        code = state.uiState.code,
                        focusRequester = focusRequester,
                        onDigitClick = { action(TwoFactorEvent.DigitClicked) },
                        onValueChange = { code -> action(TwoFactorEvent.CodeValueChanged(code)) },
                        onDoneActionClick = {
                            action(TwoFactorEvent.SendClicked)
                        }
                    )
                    Spacer(Modifier.height(28.dp))
                    // Sends the same event as the field's done action, so both paths reach one
                    // handler.
                    Button(
                        modifier = Modifier.height(44.dp).fillMaxWidth(),
                        onClick = { action(TwoFactorEvent.SendClicked) },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = AccentColor),
                        content = TwoFactorAuthComposables.sendButtonText
                    )
                    Spacer(Modifier.height(28.dp))

                    // Formats accountId into the resend text before upper-casing it. The click
                    // area spans the full width, not just the text itself.
                    Text(
                        text = formatResource(R.string.tv_resend_code, *arrayOf(accountId)).uppercase(),
                        modifier = Modifier.fillMaxWidth().clickable {
                            action(TwoFactorEvent.ResendCodeClicked)
                        },
                        color = AccentColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }

                // Sits outside the white card, directly below it, with a transparent fill and
                // white outline and content.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    onClick = {
                        action(TwoFactorEvent.CancelClicked)
                    },
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color.White),
                    colors = ButtonDefaults.outlinedButtonColors(
                        backgroundColor = Color.Transparent,
                        contentColor = Color.White,
                    ),
                    content = TwoFactorAuthComposables.cancelButtonText
                )
            }
        }
    }
}
