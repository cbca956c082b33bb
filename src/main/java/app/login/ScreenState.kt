package app.login

import app.ui2.Event
import app.ui2.asEvent

/**
 * Sign-in screen state: whether single sign-on applies to the user, the initial setup result and
 * the latest sign-in request result, wrapped as an [Event] so it is handled once.
 */
data class ScreenState(
    val ssoFlag: Boolean = false,
    val initialResult: InitialResult = InitialResult.None,
    val requestResult: Event<ConfigResult> = ConfigResult.None.asEvent(),
) {
    /** Single sign-on is on for the user. */
    val isEnabled: Boolean get() = ssoFlag

    /** Password sign-in is offered with single sign-on on: once its request has failed or been cancelled. */
    val isPasswordAllowed: Boolean get() = requestResult.peekContent() is ConfigResult.Error
}
