/*
 * Draws the sign-in screen as a stateless composable that reads a ViewModelState and reports field
 * edits and button taps through a SignInAction callback. SignInContent shows either the login card
 * or an empty filler, depending on hasLoggedIn, and adds the version label and a loading overlay
 * on top. LoginBox runs a two-step flow keyed on usernameSent: first a username field with NEXT,
 * ADVANCED and a support link, then the entered name, an optional password field, SIGN IN and a
 * forgot-password link. Every field shows only what the state holds, so the caller must turn each
 * change action into a new SignInUiState for typing to appear. Only the password-visibility toggle
 * lives locally.
 */
package signin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.ViewModelState
import app.resources.formatResource
import app.signin.SignInAction
import app.signin.SignInUiState
import app.ui.text.MultilineText
import app.layout.Logo
import com.calvelia.nfresponder.apis.R
import theme.ThemeColors
import app.ui.loading.FullScreenLoadingIndicator
import zs.AppVersionInfo
import java.util.Locale

/**
 * Only state.uiState is read; nothing else from the ViewModelState is used here.
 */
@Composable
internal fun SignInContent(
    state: ViewModelState<SignInUiState, Unit>,
    action: (SignInAction) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo()
            // In both branches the one weighted child takes all the space left in the Column,
            // because a single weighted child gets the full remainder whatever its weight value.
            // So the Logo and card sit at the top, and the transparent box only fills the area
            // once the card is gone.
            if (!state.uiState.hasLoggedIn) {
                LoginBox(
                    state = state.uiState,
                    onAction = action,
                    modifier = Modifier
                        .padding(horizontal = 40.dp)
                )
                Spacer(modifier = Modifier.weight(0.3f))
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.8f)
                        .background(Color.Transparent)
                )
            }
        }
        // Declared after the Column inside the outer Box, so it is drawn over it, and its BoxScope
        // receiver lets it pin itself to the bottom-left.
        AppVersionLabel()
        if (state.uiState.isLoading) {
            // Drawn last in the Box, so it covers the logo, card and version label while isLoading
            // is true; the card stays composed underneath it.
            FullScreenLoadingIndicator()
        }
    }
}

@Composable
private fun BoxScope.AppVersionLabel() {
    // Locale.ROOT keeps the uppercasing the same on every device locale, for example avoiding the
    // Turkish dotted-i mapping.
    Text(
        text = AppVersionInfo.getVersionName().uppercase(Locale.ROOT),
        modifier = Modifier
            .padding(start = 40.dp, bottom = 20.dp)
            .align(Alignment.BottomStart),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun LoginBox(
    state: SignInUiState,
    onAction: (SignInAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than in SignInUiState, so it survives recomposition but starts
    // hidden again whenever LoginBox leaves and re-enters composition, such as after hasLoggedIn
    // flips.
    val passwordVisible = remember { mutableStateOf(false)}

    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(26.dp))
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = formatResource(R.string.login_button),
            color = ThemeColors.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        // Password entry follows a sent username unless SSO is on without password login
        if ((!state.ssoState.isEnabled && state.usernameSent) || (state.ssoState.isPasswordAllowed && state.usernameSent)) {
            // After submission the username appears as read-only text; it can no longer be edited
            // in this step.
            Spacer(modifier = Modifier.height(28.dp))
            MultilineText(state.userName.value)
            Spacer(modifier = Modifier.height(26.dp))
            // The field displays state.password.value, so typed input only appears after
            // PasswordChanged updates the state.
            OutlinedTextField(
                value = state.password.value,
                onValueChange = { onAction(SignInAction.PasswordChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                trailingIcon = {
                    val image = if (passwordVisible.value) {
                        Icons.Filled.Visibility
                    } else {
                        Icons.Filled.VisibilityOff
                    }
                    val description = if (passwordVisible.value) "Hide password" else "Show password"
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        Icon(imageVector = image, contentDescription = description)
                    }
                },
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    cursorColor = ThemeColors.primary,
                    focusedBorderColor = ThemeColors.primary,
                    unfocusedBorderColor = Color(0xFFBEBEBE),
                    focusedLabelColor = ThemeColors.primary,
                )
            )
        }

        // The editable username field exists only before SubmitUsername takes effect. Like the
        // password field, it shows state.userName.value, so typed characters appear only once
        // UsernameChanged has updated the state.
        if (!state.usernameSent) {
            Spacer(modifier = Modifier.height(28.dp))
            OutlinedTextField(
                value = state.userName.value,
                onValueChange = { onAction(SignInAction.UsernameChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") },
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    cursorColor = ThemeColors.primary,
                    focusedBorderColor = ThemeColors.primary,
                    unfocusedBorderColor = Color(0xFFBEBEBE),
                    focusedLabelColor = ThemeColors.primary,
                )
            )
        }

        // Sits outside the usernameSent branches, so the server field can appear in either step.
        // It animates in and out whenever showAdvanced changes.
        AnimatedVisibility(state.showAdvanced) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(18.dp))
                // Edits go out as ServerUriChanged and show only after the state's serverIp is
                // updated.
                OutlinedTextField(
                    value = state.serverIp.value,
                    onValueChange = { onAction(SignInAction.ServerUriChanged(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Server IP Address") },
                    shape = RoundedCornerShape(8.dp),
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        cursorColor = ThemeColors.primary,
                        focusedBorderColor = ThemeColors.primary,
                        unfocusedBorderColor = Color(0xFFBEBEBE),
                        focusedLabelColor = ThemeColors.primary,
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(28.dp))
        // The buttons below are chosen by usernameSent alone. SIGN IN therefore also appears when
        // SSO is enabled without password login, even though the password field above is hidden in
        // that case.
        if (state.usernameSent) {
            Button(
                onClick = { onAction(SignInAction.LoginSubmitted) },
                modifier = Modifier
                    .height(44.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = ThemeColors.primary),
            ) {
                Text(text = "SIGN IN", color = Color.White, fontSize = 16.sp)
            }

            Spacer(modifier = Modifier.height(28.dp))
            // Tapping the uppercased resource text sends ForgotPassword; the link is only offered
            // in the second step.
            Text(
                text = formatResource(R.string.action_forgot_password).uppercase(Locale.ROOT),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onAction(SignInAction.ForgotPassword) },
                color = ThemeColors.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        } else {
            // NEXT only sends SubmitUsername. The switch to the password step happens once the
            // state comes back with usernameSent set.
            Button(
                onClick = { onAction(SignInAction.SubmitUsername) },
                modifier = Modifier
                    .height(44.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = ThemeColors.primary),
            ) {
                Text(text = "NEXT", color = Color.White, fontSize = 16.sp)
            }

            Spacer(modifier = Modifier.height(28.dp))
            Button(
                onClick = { onAction(SignInAction.ToggleRememberMe) },
                modifier = Modifier
                    .height(40.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = ThemeColors.secondary),
            ) {
                Text(text = "ADVANCED", color = ThemeColors.primary, fontSize = 16.sp)
            }

            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(28.dp))
                // Tapping the uppercased support text sends ShowLog. It is only reachable in the
                // first step, before a username is submitted.
                Text(
                    text = formatResource(R.string.tv_email_support).uppercase(Locale.ROOT),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onAction(SignInAction.ShowLog) },
                    color = ThemeColors.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
