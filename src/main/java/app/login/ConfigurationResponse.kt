/*
 * Serializable configuration payload; the two redirect URI fields read lowercase JSON keys, while
 * the other fields use their property names as keys.
 */
package app.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationResponse(
    val ismsal : String,
    val clientId : String,
    val tenantId : String,
    val baseurl : String,
    @SerialName("redirecturi") val redirectUri: String,
    @SerialName("redirecturi_android") val redirectUriAndroid: String,
)
