package app.twofactor

/**
 * Sealed, so a when over these events must cover every case.
 */
sealed interface TwoFactorEvent {
    data object OnCancelClicked : TwoFactorEvent
    data class OnCodeValueChange(val code: String) : TwoFactorEvent
    data object OnDigitClicked : TwoFactorEvent
    data object OnResendCodeClicked : TwoFactorEvent
    data object OnSendClicked : TwoFactorEvent
}
