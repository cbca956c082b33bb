/*
 * Holds the outcome of a password change as an enum code plus an optional message from the server.
 * It also maps numeric codes back to enum values.
 */
package com.calvelia.nfresponder.apis.model.authentication

class ChangePasswordResult(var result: Code, var serverMessage: String?) {
    /**
     * The codes are not contiguous: 1 is unused and FAILED is 100. So fromCode(1) or fromCode(5)
     * returns the default, which is FAILED unless another is given.
     */
    enum class Code(val enumeratedCode: Int) {
        SUCCESS(0),
        PASSWORD_TOO_SHORT(2),
        PASSWORDS_DONT_MATCH(3),
        PASSWORD_IN_USE(4),
        FAILED(100);
        companion object {
            /* Falls back to the supplied default when no code matches. */
             fun fromCode(enumeratedCode: Int, defaultCode: Code = FAILED) = entries.firstOrNull { enumeratedCode == it.enumeratedCode } ?: defaultCode
        }
    }
}

val ChangePasswordResult.isSuccess
    get() = result == ChangePasswordResult.Code.SUCCESS
