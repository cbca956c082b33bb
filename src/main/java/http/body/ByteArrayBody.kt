package http.body

import aws.smithy.kotlin.runtime.http.HttpBody

/**
 * Wraps a fixed [bytes] that are available all at once.
 * @param bytes The byte array with the body's content.
 */
internal class ByteArrayBody(private val bytes: ByteArray) : HttpBody.Bytes() {

    override val contentLength: Long = bytes.size.toLong()

    override fun bytes(): ByteArray {
        // Hands out the constructor's array itself, so writes by a caller change this body.
        return bytes
    }
}
