/*
 * Two-factor screen actions: cancel, code edits, digit taps, resend and send.
 */
package app.twofactor

sealed interface TwoFactorEvent {
    data object CancelClicked : TwoFactorEvent
    data class CodeValueChanged(val code: String) : TwoFactorEvent
    data object DigitClicked : TwoFactorEvent
    data object ResendCodeClicked : TwoFactorEvent
    data object SendClicked : TwoFactorEvent
}
