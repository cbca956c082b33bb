/*
 * Checks a PIN code entered as text and reports the first problem as a string resource.
 */
package validation

import com.calvelia.nfresponder.apis.R

object PinCodeValidator {

    /**
     * @return null if code is valid, otherwise the error message resource id
     */
    fun validate(code: String): Int? {
        return when {
            code.length == 0 -> R.string.error_code_empty
            // Only a minimum length is enforced: 1234567 passes, 12a456 fails in the digit loop,
            // and 12345 fails here.
            code.length < 6 -> R.string.error_code_invalid_length
            else -> {
                var errorResId: Int? = null
                for (i in code.indices) {
                    if (!code[i].isDigit()) {
                        errorResId = R.string.error_code_must_be_digits
                        break
                    }
                }

                errorResId
            }
        }
    }
}
