/*
 * Turns a forgot-password OTP response into an Outcome once, at construction. On success it
 * captures the LoginUrl returned by the server in domain.
 */
package com.calvelia.nfresponder.apis.model.authentication

import app.net.ApiResponse
import org.json.JSONObject

class ForgotPasswordOtpResult(val retcode: ApiResponse) {
    enum class Outcome {
        SENT_SUCCESSFULLY,
        USER_NOT_FOUND,
        INVALID_EMAIL_OR_PHONE_NUMBER,
        PASSWORD_EXPIRED,
        UNAUTHORISED,
        FAILED,
    }
    /**
     * Declared above outcome so that its empty initialiser runs before parseResponse assigns it.
     * If it were declared below outcome, the parsed LoginUrl would be reset to empty.
     */
    var domain: String = ""
        private set
    /**
     * An HTTP success is parsed as JSON. Otherwise, codes 400, 401 and 403 give UNAUTHORISED and
     * any other code gives FAILED.
     */
    val outcome: Outcome = if (retcode.isSuccess) parseResponse(retcode.json()) else if (retcode.httpCode() in UNAUTHORISED_HTTP_CODES) Outcome.UNAUTHORISED else Outcome.FAILED
    private fun parseResponse(json: JSONObject): Outcome {
        // A missing Error field yields -1, which falls to FAILED.
        val code = json.optInt("Error", -1)
        // A missing Result field counts as false, so the outcome then depends only on Error.
        val result = json.optBoolean("Result")
        var outcome: Outcome
        if (result) {
            domain = json.optString("LoginUrl", "")
            outcome = Outcome.SENT_SUCCESSFULLY
        } else {
            outcome = when (code) {
                1 -> Outcome.USER_NOT_FOUND
                2 -> Outcome.INVALID_EMAIL_OR_PHONE_NUMBER
                3 -> Outcome.PASSWORD_EXPIRED
                else -> Outcome.FAILED
            }
        }
        return outcome
    }

    val isSuccess: Boolean
        get() = outcome == Outcome.SENT_SUCCESSFULLY

    companion object {
        private val UNAUTHORISED_HTTP_CODES = setOf(400, 403, 401)
    }
}
