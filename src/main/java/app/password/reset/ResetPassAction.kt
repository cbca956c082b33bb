package app.password.reset

/**
 * User actions on the reset-password screen. Sealed, so a when over these actions needs no else.
 */
sealed interface ResetPassAction {
    /** Leaves the screen without changing the password (cancel button and system back). */
    data object NavigateUp : ResetPassAction
    data class NewPasswordChanged(val value: String) : ResetPassAction
    data class ConfirmPasswordChanged(val value: String) : ResetPassAction
    /** Submits the new password. */
    data object Confirm : ResetPassAction
}
