/*
 * Client, redirect and tenant identifiers grouped as one configuration value.
 */
package app.login

data class MSLConfig(
    val clientId: String,
    val redirectUri: String,
    val tenantId: String,
)
