/*
 * Sealed set of user events. Only CodeValueChange carries data, the entered code string; the other
 * four are singletons.
 */
package app.forgotpass

sealed interface ForgotPassAction {
    data object DigitClicked : ForgotPassAction

    data object NextClicked : ForgotPassAction

    data object CancelClicked : ForgotPassAction

    data object ResendCodeClicked : ForgotPassAction

    data class CodeValueChange(val code: String) : ForgotPassAction
}
