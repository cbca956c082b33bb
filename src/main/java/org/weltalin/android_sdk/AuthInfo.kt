package org.weltalin.android_sdk

/**
 * The auth server [target] and the [apiKey] to authenticate with there.
 */
data class AuthInfo(
    val target: String,
    val apiKey: String,
)
