/*
 * Defines the numeric results of an authentication attempt, and turns a raw integer code back into
 * its named outcome.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

enum class AuthRetcode (val value: Int) {
    AllOk(0),
    InvalidUserNameOrPassword(1),
    UserAlreadyLogin(2),
    UserNotAuthorized(3),
    UserLockedOut(4),
    PasswordExpired(5),
    UserNotApproved(6),
    ResetKeyInvalid(7),
    ResetKeyExpired(8),
    TwoPhaseAuthRequired(9),
    TwoPhaseAuthRequiredButNotPossible(10),
    UnknownReason(100);

    companion object {
        /**
         * This overload takes an Int rather than the enum's built-in name lookup and scans every
         * constant; a code with no match, such as 42, yields UnknownReason instead of throwing.
         */
        fun valueOf (valueAsRetcode: Int) : AuthRetcode {
            AuthRetcode.values().forEach {
                if (it.value == valueAsRetcode) return it
            }
            return UnknownReason
        }
    }
}
