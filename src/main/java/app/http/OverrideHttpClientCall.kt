package app.http

import c10.n_2
import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.e_2

/**
 * Creates an instance of [HttpClientCall] with overridden content
 */
internal class OverrideHttpClientCall(
    client: HttpClient,
    block: () -> e_2,
    originCall: HttpClientCall,
    responseHeaders: n_2 = originCall.f().headers
) : HttpClientCall(client) {

    constructor(
        client: HttpClient,
        content: e_2,
        originCall: HttpClientCall,
        responseHeaders: n_2 = originCall.f().headers
    ) : this(client, { content }, originCall, responseHeaders)

    /**
     * Request data stays tied to originCall; only the response is replaced, its body from block
     * and its headers defaulting to the original's.
     */
    init {
        k(DelegatingCallData(this, originCall.e()))
        l(ContentCallData(this, block, originCall.f(), responseHeaders))
    }
}
