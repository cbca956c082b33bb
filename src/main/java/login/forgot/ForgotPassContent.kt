/*
 * Renders the code-entry step of a password reset as a stateless Compose screen. It reads the
 * username and the typed code from state.uiState and sends every user interaction upward as a
 * ForgotPassAction through onAction. The caller owns all state, including the resend countdown and
 * the FocusRequester given to the code field, so this function only draws what it receives. The
 * keyboard done action, the field's digit click and the Done button all send NextClicked, so the
 * handler can get that action from three places.
 */
package login.forgot

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.forgotpass.ForgotPassAction
import app.forgotpass.ForgotPassState

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.compose.components.text.DigitalCellsTextField

import app.layout.Logo

import app.resources.ViewModelState
import app.resources.stringResource

import theme.PrimaryColor

/**
 * Draws the card and the Cancel button from its parameters and keeps no state of its own, so
 * recomposing with a new state or resendTimer is the only way the screen changes.
 */
@Composable
fun ForgotPassContent(
    resendTimer: Long,
    state: ViewModelState<ForgotPassState, Unit>,
    onAction: (ForgotPassAction) -> Unit,
    focusRequester: FocusRequester
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // This column fills the whole box, so its 40dp side and bottom padding, not the box's
        // centring, sets where the content sits.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 40.dp, end = 40.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Logo()

            // This is the only weighted child, so it takes all the height left after Logo whatever
            // the 0.8 factor is. Arrangement.Center then centres the card and Cancel button inside
            // that space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.8f),
                verticalArrangement = Arrangement.Center
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = Color.White,
                            shape = RoundedCornerShape(26.dp)
                        )
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Kotlin's uppercase() ignores locale, so the heading is upper-cased the same
                    // way on every device.
                    Text(
                        text = stringResource(R.string.tv_enter_your_code).uppercase(),
                        modifier = Modifier.fillMaxWidth(),
                        color = PrimaryColor,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(28.dp))

                    // The username is put into the resource's format placeholder. An empty
                    // username just leaves that spot blank.
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = stringResource(
                            R.string.tv_verification_message,
                            state.uiState.username
                        ),
                        color = Color(0xFF707070),
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(8.dp))

                    // The field is controlled. It shows state.uiState.code, so a keystroke appears
                    // only after the CodeValueChange it sends has updated state and caused a
                    // recomposition. Its length is fixed at six cells.
                    DigitalCellsTextField(
                        code = state.uiState.code,
                        length = 6,
                        label = "",
                        onDoneActionClick = {
                            onAction(ForgotPassAction.NextClicked)
                        },
                        onValueChange = {
                            onAction(ForgotPassAction.CodeValueChange(it))
                        },
                        onDigitClick = {
                            onAction(ForgotPassAction.NextClicked)
                        },
                        focusRequester = focusRequester
                    )

                    Spacer(Modifier.height(28.dp))

                    // Pressing Done sends the same NextClicked as the field's callbacks. Checking
                    // the code is left to the receiver of onAction.
                    Button(
                        modifier = Modifier
                            .height(44.dp)
                            .fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = PrimaryColor
                        ),
                        shape = RoundedCornerShape(8.dp),
                        onClick = { onAction(ForgotPassAction.NextClicked) }
                    ) {
                        Text(text = stringResource(R.string.tv_done).uppercase())
                    }

                    Spacer(Modifier.height(28.dp))

                    // The whole full-width text is the click target. The click is not disabled
                    // while resendTimer is counting, so every tap sends ResendCodeClicked.
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onAction(ForgotPassAction.ResendCodeClicked)
                            },
                        text = stringResource(
                            R.string.tv_resend_code,
                            resendTimer
                        ).uppercase(),
                        color = PrimaryColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Sits outside the white card but inside the weighted column, so it is centred
                // together with the card. It uses a transparent fill with a white border and text.
                OutlinedButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        backgroundColor = Color.Transparent,
                        contentColor = Color.White
                    ),
                    border = BorderStroke(
                        width = 1.dp,
                        color = Color.White
                    ),
                    shape = RoundedCornerShape(8.dp),
                    onClick = {
                        onAction(ForgotPassAction.CancelClicked)
                    }
                ) {
                    // Unlike the other labels in this screen, this one is not upper-cased, so it
                    // shows the resource text exactly as written.
                    Text(
                        text = stringResource(R.string.tv_cancel)
                    )
                }
            }
        }
    }
}
