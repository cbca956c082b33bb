/*
 * Holds the access token, refresh token and customer id, read from JSON with snake_case keys via
 * kotlinx.serialization.
 */
package org.weltalin.android_sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthToken(
    @SerialName("access_token") val access: String,
    @SerialName("refresh_token") val refresh: String,
    @SerialName("customer_id") val customerId: String
)
