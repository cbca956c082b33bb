/*
 * Immutable two-factor screen state: code input, credentials, loading and sent flags, auth URL and
 * text, and a timer defaulting to 60.
 */
package app.twofactor

import app.input.InputWrapper

data class TwoFactorAuthState(
    val code: InputWrapper = InputWrapper(),
    val isLoading: Boolean = false,
    val username: String = "",
    val password: String = "",
    val timer: Int = 60,
    val authUrl: String = "",
    val hasLoggedIn: Boolean = false,
    val usernameSent: Boolean = false,
    val authText: String = "",
)
