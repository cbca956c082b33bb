/*
 * Stores the server address, name, access token and password expiry deadline obtained from a login
 * response, and persists them as JSON. populateWithAuth parses an ApiResponse through Auth, whose
 * init reads either the success body or the error message. It then copies the results into this
 * object and turns the expiry in days into an absolute time in milliseconds. toJson and fromJson
 * share the key constants in the companion, so the two must stay in step.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import android.net.Uri
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import app.net.ApiResponse

class ServerDetails : JsonSerializable {
    var uri: Uri? = null
    var serverName: String? = null
    var accessToken: String? = null
    private var passwordExpirationDeadline: Long = 0

    open class AuthenticationResult(var httpRetcode: ApiResponse) {
        open val isSuccess get() = httpRetcode.isSuccessful
    }

    class Auth(httpRetcode: ApiResponse) : AuthenticationResult(httpRetcode) {
        var loginUrl = ""
        var serverName = ""
        var accessToken = ""
        var errorCode = AuthRetcode.AllOk
        var errorMessage = ""
        var otpDescriptors: List<OtpMediaDesc> = emptyList()
        var isLoggedIn = false
        var passwordExpirationDays = 0L

        /**
         * Even an HTTP success counts as failure unless all three strings are non-blank and the
         * body reported no login error.
         */
        override val isSuccess: Boolean
            get() = super.isSuccess
                    && arrayOf(loginUrl, serverName, accessToken).all(String::isNotBlank)
                    && (errorCode == AuthRetcode.AllOk)

        init {
            // The receiver supplies value, so a missing LoginErrorType falls back to AllOk's own
            // code.
            with(AuthRetcode.AllOk) {
                if (httpRetcode.isSuccessful) {
                    httpRetcode.jsonBody().run {
                        accessToken = optString("access_token", "")
                        // Long.MAX_VALUE marks the absence of an expiry and is carried through to
                        // the deadline unchanged.
                        passwordExpirationDays = optLong("PasswordExpirationDays", Long.MAX_VALUE)
                        isLoggedIn = optBoolean("IsLoggedin", false)
                        loginUrl = optString("LoginUrl", "")
                        serverName = optString(SERVER_NAME, "")
                        optJSONObject("Error")?.let { jsonError ->
                            errorCode = AuthRetcode.valueOf(jsonError.optInt("LoginErrorType", value))
                            errorMessage =
                                jsonError.optString("LoginErrorTypeMessage", "").let { rawMessage ->
                                    when (rawMessage) {
                                        "null" -> ""
                                        else -> rawMessage
                                    }
                                }
                            // Only contacts that are present and non-blank become
                            // one-time-password options, so the list holds zero, one or two
                            // entries.
                            otpDescriptors = listOf(
                                OtpMediaDesc(OtpMedia.SMS, jsonError.optString("UserPhone")),
                                OtpMediaDesc(OtpMedia.EMAIL, jsonError.optString("UserEmail"))
                            ).filter { descriptor -> descriptor.value.isNotBlank() }
                        }
                    }
                } else {
                    this@Auth.httpRetcode = httpRetcode
                    errorCode = AuthRetcode.UnknownReason
                    // On failure the response message is itself parsed as JSON to pull out
                    // ExceptionMessage, defaulting to empty.
                    errorMessage = httpRetcode.message.run(::JsonParser2)
                        .getRawString("ExceptionMessage", "")
                        .orEmpty()
                }
            }
        }
    }

    enum class OtpMedia { SMS, EMAIL }

    data class OtpMediaDesc(val media: OtpMedia, val value: String)

    /**
     * Fields are copied even when the response failed; the returned Auth lets the caller read
     * isSuccess and the error details.
     */
    fun populateWithAuth(httpRetcode: ApiResponse): Auth = Auth(httpRetcode).run {
        uri = try {
            // loginUrl is used as the authority and given the https scheme; a builder exception
            // leaves Uri.EMPTY, which fails isValid.
            Uri.Builder().encodedAuthority(loginUrl).scheme("https").build()
        } catch (ex: Exception) {
            Uri.EMPTY
        }
        this@ServerDetails.serverName = this.serverName
        this@ServerDetails.accessToken = this.accessToken
        /**
         * For 30 days, 30 * 86,400,000 = 2,592,000,000 ms is added to the current time.
         */
        passwordExpirationDeadline = if (passwordExpirationDays == Long.MAX_VALUE) Long.MAX_VALUE
            else System.currentTimeMillis() + passwordExpirationDays * 24 * 60 * 60 * 1000L
        this
    }

    val isValid get() = uri?.authority?.isNotBlank() == true && !serverName.isNullOrBlank() && !accessToken.isNullOrBlank()

    override fun toJson() = JsonBuilder()
        .putString(SERVER_URI, uri?.toString(), true)
        .putString(SERVER_NAME, serverName, true)
        .putString(ACCESS_TOKEN, accessToken, true)
        .putNumber(PASSWORD_EXPIRATION_DEADLINE, passwordExpirationDeadline)
        .json

    override fun fromJson(jsonParser: JsonParser2): ServerDetails = this.also {
        with(jsonParser){
            uri = getRawString(SERVER_URI, "").let {
                uriString -> if(uriString.isNullOrEmpty()) Uri.EMPTY else Uri.parse(uriString)
            }
            serverName = getRawString(SERVER_NAME, "")
            // A stored object without a deadline reads back as Long.MAX_VALUE, the same no-expiry
            // marker.
            passwordExpirationDeadline = getLong(PASSWORD_EXPIRATION_DEADLINE,Long.MAX_VALUE)
            accessToken = getRawString(ACCESS_TOKEN, "")
        }
    }

    companion object {
        private const val PASSWORD_EXPIRATION_DEADLINE = "passwordExpirationDeadline"
        private const val SERVER_URI = "ServerUri"
        private const val SERVER_NAME = "ServerName"
        private const val ACCESS_TOKEN = "AccessToken"
    }

}
