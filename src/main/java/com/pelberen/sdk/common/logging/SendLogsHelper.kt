/*
 * Records failed logins in a private shared-preferences file. Each call overwrites the stored
 * failure reason name and appends the new description to a growing newline-separated text. The
 * context must be set before any call.
 */
package com.pelberen.sdk.common.logging

import android.content.Context
import com.pelberen.sdk.http.RetrofitManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class SendLogsHelper() {
    lateinit var retrofitManager: RetrofitManager
    /**
     * Must be assigned before saveFailedLogin runs, since that method opens preferences through
     * it; reading it unset throws.
     */
    lateinit var context: Context

    private val failedLoginAttemptsKey = "FailedLoginAttempts"
    private val failedLoginReasonKey = "FailedLoginReason"
    private val didUserMoveToLoginScreenKey = "DidUserMoveToLoginScreen"
    private val sendLogsPreferencesName = "SendLogsPreferences"
    private val refreshTokenErrorMessage = "Refresh token error - automatic logs sent"
    private val unknownLoginErrorMessage = "Unknown login error - automatic logs sent"

    private val logger: Logger = LoggerFactory.getLogger("SendLogsHelper")
    
    fun saveFailedLogin(failedLoginReason:FailedLoginReason, failureDescription: String?){

        val sharedPreferences = context.getSharedPreferences(sendLogsPreferencesName, Context.MODE_PRIVATE)
        // Example: stored "\nA" plus description "B" gives "\nA\nB". The first call starts from an
        // empty string, so its text begins with a newline. A null description is appended as the
        // text null.
        val reasons = sharedPreferences.getString(failedLoginReasonKey, "") + "\n" + failureDescription
        val editor = sharedPreferences.edit()
        editor.putString(failedLoginAttemptsKey, failedLoginReason.name)
        editor.putString(failedLoginReasonKey, reasons)
        // apply commits in memory at once and writes to disk in the background, so the call does
        // not block.
        editor.apply()


    }

}
