/*
 * Models the outcome of a network call as data, empty, or one failure from a closed set. Each
 * Failure builds its message in its constructor. HTTP failures combine the status code with the
 * reason from httpStatusMessage, while the network, cancelled and unknown failures put their own
 * prefix before the cause. The four fixed client errors and Cancelled are single objects.
 * Unrecognised client codes and server codes are new instances built from the code.
 */
package com.calvelia.nfresponder.apis.utils.network

import java.net.HttpURLConnection

sealed interface Result2<out T> {

    data class Success<T>(val data: T) : Result2<T>

    /**
     * Typing Empty as Nothing, together with the out variance, lets this one object stand for any
     * Result2<T>.
     */
    data object Empty : Result2<Nothing>

    sealed class Failure(
        val message: String,
    ) : Result2<Nothing> {

        sealed class HttpError(
            private val statusCode: Int,
            private val cause: String,
        ) : Result2.Failure(message = "HTTP $statusCode: $cause") {

            sealed class ClientError(statusCode: Int) : HttpError(
                statusCode = statusCode,
                cause = httpStatusMessage(statusCode),
            ) {
                object Unauthorized : ClientError(statusCode = HttpURLConnection.HTTP_UNAUTHORIZED)
                object BadRequest : ClientError(statusCode = HttpURLConnection.HTTP_BAD_REQUEST)
                object Forbidden : ClientError(statusCode = HttpURLConnection.HTTP_FORBIDDEN)
                object NotFound : ClientError(statusCode = HttpURLConnection.HTTP_NOT_FOUND)

                class UnknownClientError(statusCode: Int) : ClientError(statusCode = statusCode)
            }

            class ServerError(
                statusCode: Int,
            ) : HttpError(
                statusCode = statusCode,
                cause = httpStatusMessage(statusCode),
            )
        }

        class NetworkError(cause: String) : Result2.Failure(message = "Network Error: $cause")

        object Cancelled : Result2.Failure(message = "Request was cancelled")

        /**
         * UnknownError(-1, "socket closed") has the message "Unknown Error: socket closed".
         */
        class UnknownError(code: Int, cause: String) : Result2.Failure(message = "Unknown Error: $cause")
    }
}
