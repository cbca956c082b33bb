package app.signin

/**
 * User actions on the sign-in screen. Sealed, so a when over these actions needs no else.
 */
sealed interface SignInAction {
    /** Back step: leaves the password step, or the screen before the username is sent. */
    data object ContinueClicked : SignInAction
    data object ForgotPassword : SignInAction
    data object LoginSubmitted : SignInAction
    data object SubmitUsername : SignInAction
    data class UsernameChanged(val value: String) : SignInAction
    data class PasswordChanged(val value: String) : SignInAction
    data class ServerUriChanged(val value: String) : SignInAction
    /** Shows or hides the advanced (server) settings. */
    data object ToggleRememberMe : SignInAction
    /** Sends the app log to support. */
    data object ShowLog : SignInAction
}
