package io.ktor.client.engine.cio

import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.isSseRequest
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.utils.io.InternalAPI
import io.ktor.client.plugins.HttpTimeoutCapability

/**
 * True when a "close" connection header or the upgrade header is present, when the method is
 * neither of the two listed ones, or when either of the other request checks holds.
 */
@OptIn(InternalAPI::class)
internal fun HttpRequestData.requiresDedicatedConnection(): Boolean {
    // The connection and upgrade checks cover both the request headers and the body's own headers.
    val connectionHeader = listOf(
        headers,
        body.headers
    )

    if (connectionHeader.any { it.get(HttpHeaders.Connection) == "close" || it.contains(HttpHeaders.Upgrade) }) {
        return true
    }

    // Only a GET or HEAD with no timeouts that is not long-running returns false; everything else
    // returns true.
    if (method in listOf(HttpMethod.Get, HttpMethod.Head) && !containsCustomTimeouts() && !isSseRequest()) {
        return false
    }

    return true
}

/**
 * True only when a timeout capability is present and sets a request or socket timeout.
 */
private fun HttpRequestData.containsCustomTimeouts(): Boolean {
    val timeouts = getCapabilityOrNull(HttpTimeoutCapability)
    return timeouts != null && (timeouts.requestTimeoutMillis != null || timeouts.socketTimeoutMillis != null)
}
