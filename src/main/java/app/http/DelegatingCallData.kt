/*
 * Wraps an existing Ktor request so that it reports a different owning call. Every other property
 * is read from the origin on each access, so the wrapper stays in step with the original request.
 * OverrideHttpClientCall uses it as its request side.
 */
package app.http

import io.ktor.client.request.HttpRequest
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.Attributes
import io.ktor.client.call.HttpClientCall
import io.ktor.http.Url
import kotlin.coroutines.CoroutineContext
import io.ktor.utils.io.InternalAPI

/**
 * Request that delegates everything to [origin] but belongs to [call]
 */
@OptIn(InternalAPI::class)
internal class DelegatingCallData(
    call: HttpClientCall,
    private val origin: HttpRequest
) : HttpRequest {
    override val call: HttpClientCall = call

    override val attributes: Attributes get() = origin.attributes

    override val content: OutgoingContent get() = origin.content

    override val coroutineContext: CoroutineContext get() = origin.coroutineContext

    override val headers: Headers get() = origin.headers

    override val method: HttpMethod get() = origin.method

    override val url: Url get() = origin.url
}
