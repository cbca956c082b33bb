/*
 * Converts an ApiResponse into an HttpRc and narrows an HttpRc back to its success case.
 */
package com.calvelia.nfresponder.apis.model.transport

import com.calvelia.nfresponder.apis.model.transport.HttpRc.HttpFailure
import com.calvelia.nfresponder.apis.model.transport.HttpRc.HttpSuccess
import com.calvelia.nfresponder.apis.model.transport.HttpRc.UnknownError
import app.net.ApiResponse

/**
 * ApiResponse to HttpRc
 */
fun ApiResponse.asHttpRc(): HttpRc
{
    return if (this.isSuccessful) {
        // A null body becomes an empty string, so HttpSuccess.data is never null.
        HttpSuccess(this.data ?: "", this.statusCode)
    } else {
        // A failure with no exception gets an UnknownError and keeps the response's status code.
        HttpFailure(this.exception ?: UnknownError(), this.statusCode)
    }
}

/**
 * HttpRc as HttpSuccess, or null if it is not one
 */
fun HttpRc.takeIfSuccess(): HttpSuccess?
{
    return when(this) {
        is HttpSuccess -> {
            this
        }
        else -> null
    }
}
