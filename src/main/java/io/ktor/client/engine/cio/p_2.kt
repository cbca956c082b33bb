package io.ktor.client.engine.cio

import io.ktor.client.request.HttpRequestData as RequestData
import io.ktor.client.plugins.g
import java.net.SocketTimeoutException
import util.unwrap

/**
 * Returns the cause, mapped by [g] when it unwraps to a [SocketTimeoutException], or this exception when there is no cause.
 */
internal fun Throwable.a(request: RequestData): Throwable {
    // Only a cause that unwraps to a SocketTimeoutException goes through g; other causes return as
    // they are, and with no cause this exception returns.
    val socketTimeoutCause = cause?.takeIf { it.unwrap() is SocketTimeoutException }
    return socketTimeoutCause?.let { g(request, cause) } ?: cause ?: this
}
