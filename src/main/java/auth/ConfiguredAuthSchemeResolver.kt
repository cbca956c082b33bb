/*
 * Maps an auth scheme id to a scheme: the sigv4 id to the config's experimentalV4a scheme,
 * optional auth to NoAuthScheme, and any other id to an IllegalStateException.
 */
package auth

import anonymous.NoAuthScheme
import client.Client.AuthConfig
import core.quote
import scheme.AuthScheme
import scheme.AuthSchemeProvider

internal class ConfiguredAuthSchemeResolver(private val config: AuthConfig) : AuthSchemeProvider {
    override fun getAuthScheme(schemeId: String): AuthScheme {
        return when (schemeId) {
            "aws.auth#sigv4" -> config.experimentalV4a
            "smithy.api#optionalAuth" -> NoAuthScheme
            else -> error("auth scheme ${schemeId.quote()} not configured for client")
        }
    }
}
