package app.http

import c10.a0_2
import c10.n_2
import c10.z_2
import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.e_2
import kotlin.coroutines.CoroutineContext

/**
 * Response that delegates to [origin] but takes its content from [block]
 */
internal class ContentCallData(
    private val call: HttpClientCall,
    private val block: () -> e_2,
    private val origin: z00.c_2,
    override val headers: n_2 = origin.headers
) : z00.c_2() {

    constructor(
        call: HttpClientCall,
        content: e_2,
        origin: z00.c_2,
        headers: n_2 = origin.headers
    ) : this(call, { content }, origin, headers)

    /**
     * Read from origin once, at construction.
     */
    override val coroutineContext: CoroutineContext = origin.coroutineContext
    override fun N(): HttpClientCall = call

    /**
     * block runs on every call, so a lambda can give a fresh body each time; the content
     * constructor always returns the same one.
     */
    override fun a(): e_2 = block()
    override fun b(): v10.c_2 = origin.b()

    override fun d(): v10.c_2 = origin.d()

    override fun e(): a0_2 = origin.e()
    override fun f(): z_2 = origin.f()
}
