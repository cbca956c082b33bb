/*
 * Extensions that copy a call into a new one whose response body comes from a given channel or
 * from a block that produces a channel.
 */
package app.http

import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.ByteReadChannel

internal fun HttpClientCall.withContent(content: ByteReadChannel): HttpClientCall =
    OverrideHttpClientCall(client, content, this)

internal fun HttpClientCall.withBlock(block: () -> ByteReadChannel): HttpClientCall =
    OverrideHttpClientCall(client, block, this)
