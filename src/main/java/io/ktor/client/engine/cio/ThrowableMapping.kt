package io.ktor.client.engine.cio

import io.ktor.client.request.HttpRequestData
import io.ktor.client.plugins.SocketTimeoutException as requestSocketTimeout
import java.net.SocketTimeoutException
import io.ktor.client.utils.unwrapCancellationException

/**
 * Returns the cause, mapped by [requestSocketTimeout] when it unwraps to a [SocketTimeoutException], or this exception when there is no cause.
 */
internal fun Throwable.mapToKtor(request: HttpRequestData): Throwable {
    // Only a cause that unwraps to a SocketTimeoutException goes through requestSocketTimeout; other causes return as
    // they are, and with no cause this exception returns.
    val socketTimeoutCause = cause?.takeIf { it.unwrapCancellationException() is SocketTimeoutException }
    return socketTimeoutCause?.let { requestSocketTimeout(request, cause) } ?: cause ?: this
}
