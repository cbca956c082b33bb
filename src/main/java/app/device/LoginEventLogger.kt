/*
 * Turns login, organization URL, tenant exchange, OAuth, refresh and sign-out events into single
 * formatted lines on one SLF4J logger. Each public method builds an ordered list of name-value
 * pairs, often through the small field helpers, and passes it with a fixed event name to the
 * private logInfo or logError. Those format the text with formatEvent and formatField. Only the
 * logger is kept as state, so calls may come in any order.
 */
package app.device

import com.pelberen.sdk.common.logging.logError
import com.pelberen.sdk.common.logging.logInfo
import com.pelberen.sdk.models.LoginReasonType
import com.pelberen.sdk.models.LoginState
import org.slf4j.LoggerFactory

open class LoginEventLogger {

    /**
     * The logger is looked up by the fixed name LoginLogger rather than by class, so every
     * instance and any subclass writes to the same named logger.
     */
    private val logger: org.slf4j.Logger = LoggerFactory.getLogger("LoginLogger")

    /**
     * Renders one pair as name = value. A null value prints as N/A and any other value prints
     * through its string form, so ("Org ID" to null) gives Org ID = N/A.
     */
    private fun formatField(field: Pair<String, Any?>): String {
        val (name, value) = field
        return "$name = ${value ?: "N/A"}"
    }

    /**
     * Left-aligns the event name in a 25-character column, then adds " | " and the fields joined
     * by commas. For example, logTenantExchangeEnd(true) gives TENANT_EXCHANGE_END plus six
     * spaces, then | Success = true. Longer names such as REFRESH_TOKEN_LISTENER_RESULT, which has
     * 29 characters, are kept whole and push the separator right. An empty list leaves nothing
     * after the separator.
     */
    private fun formatEvent(event: String, fields: List<Pair<String, Any?>>): String {
        val fieldsText = fields.joinToString(", ") { formatField(it) }
        return "%-25s | %s".format(event, fieldsText)
    }

    // ---------------- Fields ----------------
    private fun secondsField(value: Long) = "Seconds" to value
    /**
     * Each helper pairs a fixed label with a value. The nullable ones let formatField print N/A
     * when the caller passes nothing.
     */
    private fun reasonField(value: LoginReasonType?) = "Reason" to value
    private fun stateField(value: LoginState?) = "State" to value
    private fun codeField(value: Any?) = "Code" to value
    private fun endpointField(value: String?) = "Endpoint" to value
    private fun stringField(name: String, value: String?) = name to value
    private fun booleanField(name: String, value: Boolean) = name to value
    private fun connectedField(value: Boolean) = "Connected" to value
    private fun hasRefreshTokenField(value: Boolean) = "Has Refresh Token" to value

    // ---------------- Logging helpers ----------------
    private fun logInfo(event: String, fields: List<Pair<String, Any?>>) {
        // This helper writes at info level and the one below writes at error level. Which of the
        // two a method calls decides the severity of its line.
        logger.logInfo(formatEvent(event, fields))
    }

    private fun logError(event: String, fields: List<Pair<String, Any?>>) {
        logger.logError(formatEvent(event, fields))
    }

    // ---------------- Login ----------------
    private fun loginStart(value: String) = "Method" to value

    fun logLoginStart(method: String) =
        logInfo("LOGIN_START", listOf(loginStart(method)))

    fun logLoginInit(clientId: String?, authLoaded: Boolean) = logInfo(
        "LOGIN_INIT",
        listOf("Client ID" to clientId, "AuthState Loaded" to authLoaded)
    )

    // ---------------- Org URLs ----------------
    fun logLoadOrgUrlsStart(tenantId: String?) =
        logInfo(
            "LOAD_ORG_URLS_START",
            listOf("Tenant ID" to tenantId)
        )

    private fun orgIdField(value: String?) = "Org ID" to value

    /**
     * Builds the list step by step, with Success first and OpenID Host second. A call with (false,
     * null) logs Success = false, OpenID Host = N/A.
     */
    fun logLoadOrgUrlsResult(success: Boolean, host: String?) {
        val fields = mutableListOf<Pair<String, Any?>>(booleanField("Success", success))
        fields.add(stringField("OpenID Host", host))
        logInfo("LOAD_ORG_URLS_RESULT", fields)
    }

    // ---------------- Tenant exchange ----------------
    fun logTenantExchangeStart(orgId: String?) =
        logInfo(
            "TENANT_EXCHANGE_START",
            listOf(orgIdField(orgId))
        )

    fun logTenantExchangeEnd(success: Boolean) =
        logInfo(
            "TENANT_EXCHANGE_END",
            listOf("Success" to success)
        )

    // ---------------- HTTP token ----------------
    fun logUpdateHttpToken(length: Int) =
        logInfo("UPDATE_HTTP_TOKEN", listOf("Token Length" to length))

    // ---------------- Username / Password ----------------
    fun logUsernamePasswordStart(endpoint: String?, username: String?) {
        // Only the first two characters of the username are logged
        val safeUser = username?.let { if (it.length <= 2) "**" else "${it.take(2)}***" } ?: "N/A"
        // Worked through the masking above: alice becomes al***, ab or a single letter becomes **,
        // and a null username becomes N/A before it reaches formatField.
        logInfo(
            "USERNAME_PASSWORD_START",
            listOf(endpointField(endpoint), "Username" to safeUser)
        )
    }

    fun logUsernamePasswordEnd(code: Any?, state: LoginState?, reason: LoginReasonType?) {
        val fields = listOf(codeField(code), stateField(state), reasonField(reason))
        // Only Failed and LoggedOut go to the error level. Any other state, including null, is
        // logged as info, and the fields are the same either way.
        if (state == LoginState.Failed || state == LoginState.LoggedOut) {
            logError("USERNAME_PASSWORD_END", fields)
        } else {
            logInfo("USERNAME_PASSWORD_END", fields)
        }
    }

    // ---------------- OAuth ----------------
    fun logWarmUpBrowser() =
        logInfo("WARM_UP_BROWSER", emptyList())

    fun logAuthStateLoaded(json: Boolean) =
        logInfo(
            "AUTH_STATE_LOADED",
            listOf(booleanField("Has Details", json))
        )

    fun logCreateAuthRequest(authzEp: String?, tokenEp: String?, redirect: String?) = logInfo(
        "CREATE_AUTH_REQUEST",
        listOf(
            stringField(name="Authorization Endpoint", value = authzEp),
            stringField(name="Token Endpoint", value = tokenEp),
            stringField(name="Redirect URI", value = redirect)
        )
    )

    /**
     * Unlike logUsernamePasswordEnd, this method and logRefreshEnd log at info level whatever
     * state they receive.
     */
    fun logOAuthResult(state: LoginState?, reason: LoginReasonType?) =
        logInfo("OAUTH_RESULT", listOf(stateField(state), reasonField(reason)))

    fun logOAuthRetryScheduled(seconds: Long) =
        logInfo("OAUTH_RETRY_SCHEDULED", listOf(secondsField(seconds)))

    fun logUpdateOAuthDetails() =
        logInfo("UPDATE_OAUTH_DETAILS", emptyList())

    fun logSaveOAuthDetails() =
        logInfo("SAVE_OAUTH_DETAILS", emptyList())

    fun logDeleteOAuthDetails() =
        logInfo("DELETE_OAUTH_DETAILS", emptyList())

    fun logResetAuthState() =
        logInfo("RESET_AUTH_STATE", emptyList())

    // ---------------- Refresh ----------------
    fun logRefreshStart(silent: Boolean, hasRefreshToken: Boolean, connected: Boolean) = logInfo(
        "REFRESH_START",
        listOf(
            "Silent" to silent,
            hasRefreshTokenField(hasRefreshToken),
            connectedField(connected)
        )
    )

    fun logRefreshEnd(state: LoginState?, reason: LoginReasonType?) =
        logInfo("REFRESH_END", listOf(stateField(state), reasonField(reason)))

    // ---------------- Refresh Listener ----------------
    fun logRefreshTokenListenerStart() =
        logInfo("REFRESH_TOKEN_LISTENER_START", emptyList())

    fun logRefreshTokenListenerResult(success: Boolean) =
        logInfo("REFRESH_TOKEN_LISTENER_RESULT", listOf(booleanField("Success", success)))

    // ---------------- Sign out ----------------
    fun logSignOut() =
        logInfo("SIGN_OUT", emptyList())
}
