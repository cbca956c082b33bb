package app.forgotpass

import app.input.InputWrapper

/**
 * The timer starts at 60, and the domain is read only through displayDomain.
 */
data class ForgotPassState(
    val code: InputWrapper = InputWrapper(),
    val isLoading: Boolean = false,
    val username: String = "",
    val timer: Int = 60,
    private val domain: String = "",
) {
    // A domain of "-" is shown as empty
    val displayDomain: String
        get() = if (domain == "-") "" else domain
}
