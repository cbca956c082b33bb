package app.http

import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.e_2

/**
 * Both keep this call's request and response headers and replace only the body.
 */
internal fun HttpClientCall.withContent(content: e_2): HttpClientCall =
    OverrideHttpClientCall(d(), content, this)

internal fun HttpClientCall.withBlock(block: () -> e_2): HttpClientCall =
    OverrideHttpClientCall(d(), block, this)
