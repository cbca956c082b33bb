/*
 * Renders the reset-password form as a stateless layout. Field values are read from
 * ResetPassState, and every user interaction is turned into a ResetPassAction passed to the action
 * callback. The logo sits at the top. Below it, a weighted column centers a white rounded card
 * holding the title, two password fields and the confirm button, with an outlined cancel button
 * under the card. Nothing is remembered here: text changes, confirm and navigate-up all go back
 * through the callback, so the caller owns validation, submission and navigation.
 */
package login.newpass.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import app.password.reset.ResetPassAction
import app.password.reset.ResetPassState
import app.resources.formatResource
import app.layout.Logo
import app.ui.text.PasswordTextField
import theme.PrimaryColor
import com.calvelia.nfresponder.apis.R
import java.util.Locale

@Composable
fun ResetPassContent(state: ResetPassState, action: (ResetPassAction) -> Unit) {
  Column(
      modifier = Modifier.fillMaxSize().padding(start = 40.dp, end = 40.dp, bottom = 40.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally) {
        Logo()
        // As the only weighted child, this column takes all the height left after the logo
        // whatever the 0.8 value. Arrangement.Center then vertically centers the card and cancel
        // button within that space.
        Column(
            modifier = Modifier.fillMaxWidth().weight(0.8f),
            verticalArrangement = Arrangement.Center,
        ) {
          Column(
              modifier =
                  Modifier.fillMaxWidth()
                      .background(
                          color = Color.White,
                          shape = RoundedCornerShape(26.dp))
                      .padding(24.dp),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Text(
              text = formatResource(R.string.resetPassword).uppercase(Locale.ROOT),
              modifier = Modifier.fillMaxWidth(),
              color = PrimaryColor,
              fontSize = 18.sp,
              fontWeight = FontWeight.SemiBold,
              textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(28.dp))
            PasswordTextField(
              modifier = Modifier.fillMaxWidth(),
              inputWrapper = state.newPass,
              onValueChange = { action(ResetPassAction.NewPasswordChanged(it)) },
              placeHolder = R.string.newPassword,
              onImeKeyAction = {},
            )

            Spacer(modifier = Modifier.height(28.dp))
            // This field is bound to state.confirmPass and reports edits as
            // ConfirmPasswordChanged, keeping the two inputs separate in state.
            PasswordTextField(
              modifier = Modifier.fillMaxWidth(),
              inputWrapper = state.confirmPass,
              onValueChange = { action(ResetPassAction.ConfirmPasswordChanged(it)) },
              placeHolder = R.string.tv_confirm_pass,
              imeAction = ImeAction.Done,
              onImeKeyAction = {},
            )

            Spacer(modifier = Modifier.height(28.dp))
            Button(
                onClick = { action(ResetPassAction.Confirm) },
                modifier = Modifier.height(44.dp).fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = PrimaryColor)
            ) {
              // Invoked with this Button's RowScope as receiver, matching the lambda's RowScope
              // type.
              ResetPassButtonSingletons.confirmButtonLabel(this)
            }
          }

          // Kept outside the white card, so the cancel button sits on the screen background with a
          // transparent fill and white border.
          Column {
            OutlinedButton(
                onClick = { action(ResetPassAction.NavigateUp) },
                modifier = Modifier.fillMaxWidth().height(40.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color.White),
                colors =
                    ButtonDefaults.outlinedButtonColors(
                        backgroundColor = Color.Transparent, contentColor = Color.White),
            ) {
              ResetPassButtonSingletons.cancelButtonLabel(this)
            }
            // Trailing gap keeps 28dp below the cancel button inside the centered group.
            Spacer(modifier = Modifier.height(28.dp))
          }
        }
      }
}
