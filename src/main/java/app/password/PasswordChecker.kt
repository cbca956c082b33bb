package app.password

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.authentication.PasswordUtils

/**
 * Stateless password validation helpers. Both functions take the raw user input and
 * return the appropriate string resource ID (or `null` when no error).
 */
object PasswordChecker {

    /**
     * @return [R.string.tv_password_must_match] when the passwords do not match,
     * `null` when they do.
     */
    fun checkPasswordsMatch(newPassword: String, confirmPassword: String): Int? =
        if (newPassword != confirmPassword) R.string.tv_password_must_match else null

    /**
     * Run the full password-strength test and return the error string of the
     * highest-priority failing criterion, or `null` if none of them fails.
     *
     * Criterion priority:
     *  1. TOO_SHORT → passwordSizeIsAtLeast
     *  2. ENTROPY_TEST → entropyCriterionExclamation
     *  3. BLACK_LIST_TEST → passwordCannotBeOneOf
     *  4. (any other / no failures) → null
     */
    fun passwordStrengthErrors(password: String, expiredPasswordMode: Boolean): Int? {
        // Expired-password mode always uses the STRONG policy and ignores the configured policy
        // strength.
        val utils = PasswordUtils(
            if (expiredPasswordMode) PasswordUtils.PolicyKind.STRONG
            else PasswordUtils.policyStrength()
        )
        val failures = utils.passwordStrengthTest(password)
        // The element is ignored, so every entry maps to the same priority-chosen result and
        // firstOrNull returns it. An empty failure list gives null.
        return failures.map { _ ->
            when {
                // Branch order sets priority. TOO_SHORT wins even when ENTROPY_TEST or
                // BLACK_LIST_TEST also failed.
                failures.contains(PasswordUtils.StrengthCriterion.TOO_SHORT) ->
                    R.string.passwordSizeIsAtLeast
                failures.contains(PasswordUtils.StrengthCriterion.ENTROPY_TEST) ->
                    R.string.entropyCriterionExclamation
                failures.contains(PasswordUtils.StrengthCriterion.BLACK_LIST_TEST) ->
                    R.string.passwordCannotBeOneOf
                else -> null
            }
        }.firstOrNull()
    }
}
