/*
 * Sends the app's authentication and account requests through ApiClient. Each token grant
 * (password, expired password, OTP, two-factor, security token, ID token) posts a form body to the
 * OAuth AccessToken endpoint under a locale path segment. It parses the reply into ServerDetails
 * and saves those details to ConfigurationStore only when they are valid. doLogin needs the Auth
 * that a grant returns, because it uses that Auth's access token and login host to fetch the user.
 * Password change and reset both read the reply with one shared parser.
 */
package com.calvelia.nfresponder.apis.model.authentication.transport

import android.content.Context
import android.net.Uri
import android.util.Base64
import app.device.id.DeviceIdProvider
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.util.StringUtils
import util.ifEmpty
import com.calvelia.nfresponder.apis.model.authentication.ChangePasswordResult
import com.calvelia.nfresponder.apis.model.authentication.structs.LoginResult
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import org.json.JSONException
import org.json.JSONObject
import zs.AppVersionInfo

@Suppress("unused")
object AuthenticationTransport {
    private const val LOG_TAG = "AuthTransport"

    /**
     * Used for both timeout values passed to withTimeouts by doLogin; the OTP request uses the
     * longer value below.
     */
    private const val CONNECT_TIMEOUT_SEC = 20 /* seconds */
    private const val OTP_CONNECT_TIMEOUT_SEC = 30 /* seconds */

    /**
     * Returns the Base64 text of the string's UTF-8 bytes with no line breaks, for example "a;b"
     * gives "YTti"; an empty input gives an empty string.
     */
    fun base64(from: String): String {
        return Base64.encode(if (from.isNotEmpty()) from.toByteArray() else ByteArray(0), Base64.NO_WRAP).toString(Charsets.UTF_8)
    }

    /**
     * Shared by the grant methods: the grant type and its parameters go in the form body, and the
     * semicolon-joined pair is sent as Basic credentials. The Auth is returned even when the
     * details are invalid, so callers must check it themselves.
     */
    private fun authenticate(context: Context, uriStr: String,
                             requestBody: String, basicCredentials: String): ServerDetails.Auth {
        val attrs = HashMap<String, String>()
        attrs["Authorization"] = "Basic $basicCredentials"
        attrs["Content-Type"] = "application/x-www-form-urlencoded"

        // Builds base/api/<locale>/OAuth/AccessToken; resolveBaseUri supplies the scheme and the
        // default host.
        val url = resolveBaseUri(uriStr).buildUpon()
                .appendPath("api").appendPath(Localisation.getLocaleTag())
                .appendPath("OAuth").appendPath("AccessToken")
                .build()

        val response = ApiClient().post(url.toString(), requestBody, attrs, null)

        val details = ServerDetails()
        // populateWithAuth fills details from the response and returns the Auth; validity is read
        // afterwards from the same object.
        val ret = details.populateWithAuth(response)

        // Only valid details are persisted, so a failed grant leaves the stored server details
        // unchanged.
        if (details.isValid) {
            ConfigurationStore.setServerDetails(context, details, true)
        }
        return ret
    }

    /**
     * Headers for JSON calls made after authentication, used by doLogin and resetPassword.
     */
    private fun getHttpAttributes(accessToken: String): Map<String, String> =
            mapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer $accessToken")

    /**
     * Maps a change or reset reply to a result: an empty body means FAILED. Otherwise the success
     * flag decides, and on failure the code and message come from ResetPasswordError.
     */
    private fun parseChangePasswordResult(retcode: ApiResponse): ChangePasswordResult {
        if (retcode.body.isNullOrEmpty()) return ChangePasswordResult(ChangePasswordResult.Code.FAILED, null)

        // If the password was changed, then the ChangedSuccessfully element should
        // exist.
        // Otherwise the ResetPasswordError element should be populated
        // with the relevant error message

        val data = retcode.body()
        // Reads ChangedSuccessfully, falling back to the ChangedSuccessfuly key, then to false
        // when neither is present.
        val changedSuccessfully = data.optBoolean("ChangedSuccessfully", data.optBoolean("ChangedSuccessfuly", false))

        return if (changedSuccessfully)
            ChangePasswordResult(ChangePasswordResult.Code.SUCCESS, null)
        else {
            val resetPasswordError = data.optJSONObject("ResetPasswordError")
            // A missing ResetPasswordError object or code gives fromCode(-1) and an empty message.
            ChangePasswordResult(ChangePasswordResult.Code.fromCode(resetPasswordError?.optInt("ResetPassErrorCode", -1)
                    ?: -1), resetPasswordError?.optString("ErrorMessage", "") ?: "")
        }
    }

    private fun resolveBaseUri(urlStr: String) =
            Uri.parse(
                    ifEmpty(urlStr, "https://oauth.${StringUtils.label}.com")
                            .let { if (it.matches("\\w+://.+".toRegex())) it else "https://$it" }
            )

    /**
     * Same credentials as the password grant, but the password_exp grant type is sent instead.
     */
    fun authenticateWithExpiredCredentials(context: Context, uriStr: String,
                                           userName: String, password: String) =
            authenticate(context, uriStr,
                    "grant_type=password_exp&app_type=mobileApp",
                    base64("$userName;$password"))

    /**
     * Repeats authenticate's flow, except that the ID token goes in a Bearer header and the msal
     * grant type is used instead of Basic credentials.
     */
    fun authenticateWithIdToken(context: Context, uriStr: String, idToken: String): ServerDetails.Auth {
        val attrs = HashMap<String, String>()
        attrs["Authorization"] = "Bearer  $idToken"
        attrs["Content-Type"] = "application/x-www-form-urlencoded"

        val url = resolveBaseUri(uriStr).buildUpon()
                .appendPath("api").appendPath(Localisation.getLocaleTag())
                .appendPath("OAuth").appendPath("AccessToken")
                .build()

        val response = ApiClient().post(url.toString(), "grant_type=msal&app_type=mobileApp", attrs, null)

        val details = ServerDetails()
        val ret = details.populateWithAuth(response)

        if (details.isValid) {
            ConfigurationStore.setServerDetails(context, details, true)
        }
        return ret
    }

    /**
     * Username and OTP are URL-encoded in the body because they are user input placed in a form
     * string.
     */
    fun authenticateWithOtp(context: Context, uriStr: String, username: String, otp: String) =
            authenticate(context, uriStr,
                    "grant_type=reset_key&username=${Uri.encode(username)}&reset_key=${Uri.encode(otp)}&app_type=mobileApp",
                    base64("$username;$otp"))

    fun authenticateWithPassword(context: Context, uriStr: String, username: String, password: String) =
            authenticate(context, uriStr,
                    "grant_type=password2&app_type=mobileApp",
                    base64("$username;$password"))

    /**
     * The organisation id is sent in both the body and the Basic credentials, paired with the
     * token.
     */
    fun authenticateWithSecurityToken(context: Context, uriStr: String, accessToken: String, orgId: Long) =
            authenticate(context, uriStr,
                    "grant_type=sec_token&org_id=$orgId&token=${Uri.encode(accessToken)}&app_type=mobileApp",
                    base64("$orgId;$accessToken"))

    fun authenticateWithTwoPhaseOtp(context: Context, uriStr: String,
                                    username: String, otp: String) =
            authenticate(context, uriStr,
                    "grant_type=two_factor&username=${Uri.encode(username)}&reset_key=${Uri.encode(otp)}&app_type=mobileApp",
                    base64("$username;$otp"))

    /**
     * Takes the organisation id and user id from ConfigurationStore.instance, so a user must
     * already be stored; no extra headers or request params are passed.
     */
    fun changePasswordRequest(oldPassword: String, newPassword: String): ChangePasswordResult {
        val store = ConfigurationStore.instance
        val url = ServerUrlBuilder()
                .buildEncodedPath("User", "ChangePassword", "json", store.orgId.toString(), store.orgId.toString())
                .build()

        return ApiClient().post(url.toString(), JsonBuilder()
                .putNumber("UserId", store.userId)
                .putString("NewPassword", newPassword)
                .putString("OldPassword", oldPassword)
                .putBoolean("CameFromMobile", true).toString(), null, null)
                .let(::parseChangePasswordResult)
    }

    /**
     * Sends device id, app type and installed version to the User/Login endpoint on the host given
     * by auth.loginUrl, using the grant's access token.
     */
    public fun doLogin(context: Context, auth: ServerDetails.Auth): LoginResult {
        val post = ApiClient()

        var vm = JSONObject()
        // If building the JSON fails, the request still goes out with whatever fields were added
        // before the failure.
        try {
            vm.put("DeviceId", DeviceIdProvider.getDeviceId(context))
                    .put("AppType", 1)
                    .put("InstalledVersion", AppVersionInfo.getVersionName())
        } catch (_: JSONException) {
            // OK
        }

        val requestAttrs = getHttpAttributes(auth.accessToken)

        // loginUrl is set as an already-encoded authority under https, so it must hold a bare host
        // and optional port.
        val url = Uri.Builder().scheme("https")
                .encodedAuthority(auth.loginUrl)
                .appendPath("api")
                .appendPath(Localisation.getLocaleTag())
                .appendPath("User")
                .appendPath("Login")
                .appendPath("json")
                .appendPath("-1")
                .appendPath("-1")
                .build().toString()

        // Both timeouts are 20 seconds; the response always becomes a LoginResult, including a
        // null response.
        return post.post(url, vm.toString(), requestAttrs,
                (ApiClient.RequestParams()
                        .withTimeouts(CONNECT_TIMEOUT_SEC, CONNECT_TIMEOUT_SEC)))
                .let { LoginResult(it) }
                .also {
                    // User details are saved only on success, so a failed login keeps the
                    // previously stored user.
                    if (it.isSuccess) {
                        ConfigurationStore.instance.setUserDetails(context, it.userDetails, true)
                    }
                }
    }

    /**
     * Asks the server to issue a reset key for the user, as used by authenticateWithOtp. The raw
     * response is returned for the caller to read, with 30-second timeouts.
     */
    fun requestOtpFor(urlStr: String, userName: String): ApiResponse {
        val url = resolveBaseUri(urlStr).buildUpon()
                .appendPath("api").appendPath(Localisation.getLocaleTag())
                .appendPath("Account").appendPath("GenerateResetKey")
                .appendPath("json").appendPath("-1").appendPath("-1")
                .build()

        val body = JsonBuilder().putString("UserName", userName).toString()
        val attrs = HashMap<String, String>()
        attrs["Content-Type"] = "application/json"

        return ApiClient()
                .post(url.toString(), body, attrs,
                        ApiClient.RequestParams()
                                .withTimeouts(OTP_CONNECT_TIMEOUT_SEC, OTP_CONNECT_TIMEOUT_SEC))
    }

    /**
     * Authorises with the given access token rather than the stored configuration; the server
     * receives both passwords, and the reply is read by the shared change-password parser.
     */
    fun resetPassword(accessToken: String, newPassword: String, confirmPassword: String): ChangePasswordResult {
        ServerUrlBuilder().buildApiPath("User/ResetPassword/json/-1/-1").toString().let { url ->
            val body = JsonBuilder()
                    .putString("Password", newPassword).putString("ConfirmPassword", confirmPassword)
                    .putBoolean("CameFromMobile", true).toString()

            return ApiClient()
                    .post(url, body, getHttpAttributes(accessToken), null)
                    .let(::parseChangePasswordResult)
        }
    }
}
