package app.forgotpass

/**
 * Only a code change carries a value; the other actions are payload-free singletons.
 */
sealed interface ForgotPassAction {
    data object OnDigitClicked : ForgotPassAction

    data object OnNextClicked : ForgotPassAction

    data object OnCancelClicked : ForgotPassAction

    data object OnResendCodeClicked : ForgotPassAction

    data class OnCodeValueChange(val code: String) : ForgotPassAction
}
