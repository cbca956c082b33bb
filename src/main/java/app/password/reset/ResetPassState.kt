/*
 * Holds the reset-password form state, including the token and both password inputs.
 */
package app.password.reset

import app.input.InputWrapper

data class ResetPassState(
    val accessToken: String = "",
    val passwordExpired: Boolean = false,
    val newPass: InputWrapper = InputWrapper(),
    val confirmPass: InputWrapper = InputWrapper()
) {
    val accessTokenPresent = !accessToken.isBlank()

    /**
     * Both inputs empty gives false, and "abc" with "abc" gives true.
     */
    val hasMatchingPasswords
        get() = newPass.value == confirmPass.value && newPass.value.isNotEmpty()
}
