package app.http

import c10.n_2
import c10.y_2
import f10.e_2
import io.ktor.client.call.HttpClientCall
import io.ktor.http.Url
import kotlin.coroutines.CoroutineContext
import s10.b_2

/**
 * Request that delegates everything to [origin] but belongs to [call]
 */
internal class DelegatingCallData(
    private val call: HttpClientCall,
    private val origin: x00.f_2
) : x00.f_2 {
    /**
     * Only the owning call differs from origin; every other property is read from origin on each
     * access.
     */
    override fun N(): HttpClientCall = call

    override val attributes: b_2 get() = origin.attributes

    override val content: e_2 get() = origin.content

    override val coroutineContext: CoroutineContext get() = origin.coroutineContext

    override val headers: n_2 get() = origin.headers

    override val method: y_2 get() = origin.method

    override val url: Url get() = origin.url
}
