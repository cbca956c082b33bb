/*
 * Builds a new HTTP response with the same status and headers but a replaced body. A null payload
 * becomes the empty body instead of a zero-length byte body.
 */
package errors

import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.toHttpBody
import aws.smithy.kotlin.runtime.http.response.HttpResponse

fun HttpResponse.withBody(payload: ByteArray?): HttpResponse {
    val httpBody: HttpBody = when {
        payload != null -> {
            payload.toHttpBody()
        }
        else -> {
            HttpBody.Empty
        }
    }
    return HttpResponse(status, headers, httpBody)
}
