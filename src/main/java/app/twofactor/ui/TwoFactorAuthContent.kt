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
import androidx.compose.ui.text.font.s_2
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.components.AppHeader
import app.resources.ViewModelState
import app.resources.formatResource
import app.theme.AccentColor
import app.twofactor.TwoFactorAuthState
import app.twofactor.TwoFactorEvent
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.compose.components.text.DigitalCellsTextField
import r2.d0_2
import r2.f0_2

/**
 * All user input goes out through action; the code and auth text come only from state.uiState.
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
        // Padding on the sides and bottom but not the top, so the header meets the top edge.
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 40.dp, end = 40.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppHeader()
            Column(
                modifier = Modifier.fillMaxWidth().weight(0.8f),
                verticalArrangement = Arrangement.Center,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(d0_2.b.j(), l1.g_2.c(26.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(28.dp))
                    // authText is the only format argument of the OTP message.
                    Text(
                        formatResource(R.string.otp_message, arrayOf(state.uiState.authText)),
                        modifier = Modifier.fillMaxWidth(),
                        color = f0_2.c(4285558896),
                        fontSize = 16.sp,
                        fontWeight = s_2.b.d(),
                        textAlign = y3.g_2.b.a()
                    )
                    Spacer(Modifier.height(8.dp))
                    // The field shows only state.uiState.code, so an edit appears only after the
                    // caller puts the new code back into state. It has six cells.
                    DigitalCellsTextField(
                        digitCount = 6,
                        placeholder = "",
                        value = state.uiState.code,
                        focusRequester = focusRequester,
                        onStop = { action(TwoFactorEvent.DigitClicked) },
                        onValueChange = { code -> action(TwoFactorEvent.CodeValueChanged(code)) },
                        onDone = {
                            action(TwoFactorEvent.SendClicked)
                        }
                    )
                    Spacer(Modifier.height(28.dp))
                    Button(
                        modifier = Modifier.height(44.dp).fillMaxWidth(),
                        onClick = { action(TwoFactorEvent.SendClicked) },
                        shape = l1.g_2.c(8.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = AccentColor),
                        content = TwoFactorAuthComposables.sendButtonText
                    )
                    Spacer(Modifier.height(28.dp))

                    // accountId is the format argument here, and the whole width of the text can
                    // be tapped.
                    Text(
                        text = formatResource(R.string.tv_resend_code, arrayOf(accountId)).uppercase(),
                        modifier = Modifier.fillMaxWidth().clickable {
                            action(TwoFactorEvent.ResendCodeClicked)
                        },
                        color = AccentColor,
                        fontSize = 16.sp,
                        fontWeight = s_2.b.d(),
                        textAlign = y3.g_2.b.a()
                    )
                }

                // Cancel sits below the card, outside its background, but inside the centred
                // column.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    onClick = {
                        action(TwoFactorEvent.CancelClicked)
                    },
                    shape = l1.g_2.c(8.dp),
                    border = b1.d_2.a(1.dp, d0_2.b.j()),
                    colors = ButtonDefaults.outlinedButtonColors(
                        backgroundColor = d0_2.b.h(),
                        contentColor = d0_2.b.j(),
                    ),
                    content = TwoFactorAuthComposables.cancelButtonText
                )
            }
        }
    }
}
