/*
 * Login provider reply decoded from capitalized JSON keys; loginUrl and serverName default to
 * empty and configuration to null when their keys are absent.
 */
package app.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginProviderResponse(
    @SerialName("LoginProviderType") val loginProviderType: Int?,
    @SerialName("SsoLink") val ssoLink: String?,
    @SerialName("Error") val error: Int?,
    @SerialName("IsLoggedin") val isLoggedIn: Boolean?,
    @SerialName("LoginUrl") val loginUrl: String = "",
    @SerialName("ServerName") val serverName: String = "",
    @SerialName("Configuration") val configuration: ConfigurationResponse? = null,
)
