package errors

import aws.smithy.kotlin.runtime.http.HttpBody

/**
 * Returns a new response with e() and d() kept and the body replaced.
 */
fun aa.c_2.withBody(payload: ByteArray?): aa.c_2 {
    val httpBody: HttpBody = when {
        payload != null -> {
            t9.a_2(payload)
        }
        else -> {
            // A null payload gives an empty body, not a zero-length byte body.
            HttpBody.Empty
        }
    }
    return aa.c_2(e(), d(), httpBody)
}
