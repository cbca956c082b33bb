/*
 * Wraps the transport calls for each login, one-time-password and password-change flow, passing
 * the current serverUri to most of them. serverUri is shared state whose setter normalises input,
 * and baseUrl derives from it. doLogin records the time of each successful login, which
 * secSinceLastLogin then reports in seconds. migrateIfPossible tries a one-time import of a legacy
 * user, and sendLogout posts a logout request only when server details and user id are present.
 */
package com.calvelia.nfresponder.apis.model.authentication

import android.content.Context
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.json2.JsonBuilder
import app.secure.storage.PreferenceStore
import app.time2.TimeUtil
import util.ifNullOrEmpty
import com.calvelia.nfresponder.apis.model.authentication.legacy.LegacyImport
import com.calvelia.nfresponder.apis.model.authentication.structs.LoginResult
import com.calvelia.nfresponder.apis.model.authentication.transport.AuthenticationTransport
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException

/**
 * Handles the Login against servers and attempts to migrate users from older app versions.
 */
class Authentication(private val context: Context) {
    /**
     * Stays 0 until doLogin succeeds, so before that secSinceLastLogin measures from a timestamp
     * of 0.
     */
    private var lastLoginTimeStamp = 0L
    val baseUrl: String
        get() = serverUri.ifBlank { "lb.platform.example" }
    var serverUri: String = ""
        set(value) {
            field = value.replace("\\s+".toRegex(), "")
        }

    /**
     * Authenticates with a username and password against the current server.
     */
    fun authenticate(username: String, password: String): ServerDetails.Auth =
        AuthenticationTransport.authenticateWithPassword(context, serverUri, username, password)

    fun authenticateWithExpiredCredentials(userName: String, password: String): ServerDetails.Auth =
        AuthenticationTransport.authenticateWithExpiredCredentials(context, serverUri, userName, password)

    fun authenticateWithIdToken(idToken: String): ServerDetails.Auth =
        AuthenticationTransport.authenticateWithIdToken(context, serverUri, idToken)

    /**
     * Unlike the other login flows, this one targets the caller's domain instead of serverUri.
     */
    fun authenticateWithOtp(domain: String, userName: String, otp: String): ServerDetails.Auth =
        AuthenticationTransport.authenticateWithOtp(context, domain, userName, otp)

    fun authenticateWithTwoPhaseOtp(url: String?, userName: String, otp: String) =
        AuthenticationTransport.authenticateWithTwoPhaseOtp(context, url.ifNullOrEmpty(serverUri), userName, otp)

    /**
     * Neither context nor serverUri is passed to the transport for either password change.
     */
    fun changeForgottenPassword(accessToken: String, newPassword: String, confirmPassword: String) =
        AuthenticationTransport.resetPassword(accessToken, newPassword, confirmPassword)

    fun changePassword(oldPassword: String, newPassword: String): ChangePasswordResult =
        AuthenticationTransport.changePasswordRequest(oldPassword, newPassword)

    /**
     * Logs in to the platform with the given authentication details and records the login time on success.
     */
    fun doLogin(auth: ServerDetails.Auth): LoginResult {
        val loginResult = AuthenticationTransport.doLogin(context, auth)
        if (loginResult.isSuccess) {
            // Only a successful login moves the timestamp. A failed one leaves the previous value
            // in place for secSinceLastLogin.
            lastLoginTimeStamp = TimeUtil.systemNowMillis()
        }
        return loginResult
    }

    /**
     * This is a single-shot call that will try to upgrade legacy users to the new auth scheme.
     */
    fun migrateIfPossible(): Boolean {
        val legacy = LegacyImport(context)
        // migrateUser runs only after canMigrate returns true. A null result and a non-success
        // result both return false and leave the EULA flag unset.
        return if (legacy.canMigrate() && legacy.migrateUser()?.isSuccess == true) {
            /* A migrated user is treated as having accepted the EULA. */
            PreferenceStore.putBoolean(context, "UserAcceptedEula", true)
            true
        } else {
            false
        }
    }

    fun requestForgotPasswordOtp(userName: String): ForgotPasswordOtpResult =
        ForgotPasswordOtpResult(AuthenticationTransport.requestOtpFor(serverUri, userName))

    fun secSinceLastLogin(): Long = TimeUtil.elapsedSecondsSince(lastLoginTimeStamp)

    /**
     * API call to log out user.
     */
    fun sendLogout(serverDetails: ServerDetails, userId: Long, orgId: Long): ApiResponse {
        // A zero or negative userId, or invalid server details, returns the error response without
        // any network call.
        if(serverDetails.isValid && userId > 0) {
            val url = ServerUrlBuilder(serverDetails)
                .buildApiPath("User/LogOut/json/#org/#org")
                .appendQueryParameter("device","mobile")
                .build()
                .toString()

            // AppType is always sent as 1, and orgId is sent without any range check.
            val bodyParams = JsonBuilder(
                "OrganizationId" to orgId,
                "UserId" to userId,
                "AppType" to 1
            ).toString()
            return ApiClient().post(url, bodyParams)
        }
        else {
            // The failure is carried inside the returned ApiResponse rather than thrown, so
            // callers must check the response.
            return ApiResponse(CaughtException("No user details. Not logged in, perhaps?"))
        }
    }

}
