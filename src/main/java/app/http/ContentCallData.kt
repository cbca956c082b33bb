/*
 * Wraps an existing Ktor response so that a new call owns it, while the body bytes come from a
 * supplied block. Status, version, timing and, by default, headers are read from the origin on
 * each access. The coroutine context is copied once, at construction.
 */
package app.http

import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import io.ktor.client.call.HttpClientCall
import kotlin.coroutines.CoroutineContext
import io.ktor.utils.io.InternalAPI

/**
 * Response that delegates to [origin] but takes its content from [block]
 */
@OptIn(InternalAPI::class)
internal class ContentCallData(
    call: HttpClientCall,
    private val block: () -> ByteReadChannel,
    private val origin: HttpResponse,
    override val headers: Headers = origin.headers
) : HttpResponse() {

    constructor(
        call: HttpClientCall,
        content: ByteReadChannel,
        origin: HttpResponse,
        headers: Headers = origin.headers
    ) : this(call, { content }, origin, headers)

    override val coroutineContext: CoroutineContext = origin.coroutineContext
    override val call: HttpClientCall = call

    /**
     * The block is called on every read. A block that builds a new channel therefore gives fresh
     * content each time, while the fixed-channel constructor returns the same channel on every
     * read.
     */
    override val rawContent: ByteReadChannel get() = block()
    override val requestTime: GMTDate get() = origin.requestTime

    override val responseTime: GMTDate get() = origin.responseTime

    override val status: HttpStatusCode get() = origin.status
    override val version: HttpProtocolVersion get() = origin.version
}
