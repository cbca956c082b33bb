/*
 * Builds a replacement Ktor call on the same client. Its request forwards to the original request.
 * Its response keeps the original status, timing and headers (or the given headers) but reads its
 * body from the supplied block.
 */
package app.http

import io.ktor.http.Headers
import io.ktor.utils.io.ByteReadChannel
import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.InternalAPI

/**
 * Creates an instance of [HttpClientCall] with overridden content
 */
@OptIn(InternalAPI::class)
internal class OverrideHttpClientCall(
    client: HttpClient,
    block: () -> ByteReadChannel,
    originCall: HttpClientCall,
    responseHeaders: Headers = originCall.response.headers
) : HttpClientCall(client) {

    constructor(
        client: HttpClient,
        content: ByteReadChannel,
        originCall: HttpClientCall,
        responseHeaders: Headers = originCall.response.headers
    ) : this(client, { content }, originCall, responseHeaders)

    init {
        // Passing this makes both wrappers report the new call as their owner instead of
        // originCall.
        request = DelegatingCallData(this, originCall.request)
        response = ContentCallData(this, block, originCall.response, responseHeaders)
    }
}
