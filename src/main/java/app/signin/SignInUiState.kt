package app.signin

import app.input.InputWrapper
import app.login.ScreenState

/**
 * This holds all the information there a user is in the signin screen.
 */
data class SignInUiState(
    val isLoading: Boolean = false,
    val ssoState: ScreenState = ScreenState(),

    // These help dictate visibility on views.
    val usernameSent: Boolean = false,
    val showAdvanced: Boolean = false,

    // The exact user input, wrapped in InputWrapper.
    val userName: InputWrapper = InputWrapper(),
    val password: InputWrapper = InputWrapper(),
    val serverIp: InputWrapper = InputWrapper(),

    val hasLoggedIn: Boolean = false,
)
