/*
 * Models an HTTP call's result as a sealed type: either a success carrying body text, or a failure
 * carrying its exception.
 */
package com.calvelia.nfresponder.apis.model.transport

/**
 * Http Return codes
 */
sealed class HttpRc(private val statusCode: Int) {
    class UnknownError: java.lang.RuntimeException()

    class HttpFailure(private val exception: Exception, statusCode: Int = -1): HttpRc(statusCode)

    class HttpSuccess(val data: String, statusCode: Int): HttpRc(statusCode)
}
