package org.weltalin.android_sdk

/**
 * What an app is given to reach the servers: its API key, the auth (REST) server, the ingester
 * (gRPC sync) server, the streamer server and the environment name. registerDevice turns it into
 * a stored KeyInfo.
 */
data class ApiConfig(
    val key: String,
    val authTarget: String,
    val ingesterTarget: String,
    val streamerTarget: String?,
    val env: String,
)
