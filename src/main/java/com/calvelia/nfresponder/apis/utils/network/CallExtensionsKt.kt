/*
 * Turns Retrofit responses and thrown errors into Result2 values, and offers helpers for chaining
 * over those results. safeApiCall switches to the given dispatcher, runs the call under a timeout
 * and hands the response to toResult. If the call throws instead, the exception is mapped by its
 * type. Both routes use toHttpFailure for HTTP status codes. onFailure and onSuccess run a block
 * only for the matching case and return the same result. safeCall is a separate wrapper that
 * produces the standard Result type and logs exceptions.
 */
package com.calvelia.nfresponder.apis.utils.network

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import logging.ErrorLogger
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Supplies the reason text that HttpError puts in its messages; a code not listed here, such as
 * 418, gets "Unknown Error".
 */
internal fun httpStatusMessage(code: Int): String = when (code) {
    HttpURLConnection.HTTP_BAD_REQUEST -> "Bad Request"
    HttpURLConnection.HTTP_UNAUTHORIZED -> "Unauthorized"
    HttpURLConnection.HTTP_FORBIDDEN -> "Forbidden"
    HttpURLConnection.HTTP_NOT_FOUND -> "Not Found"
    HttpURLConnection.HTTP_INTERNAL_ERROR -> "Internal Server Error"
    HttpURLConnection.HTTP_NOT_IMPLEMENTED -> "Not Implemented"
    HttpURLConnection.HTTP_BAD_GATEWAY -> "Bad Gateway"
    HttpURLConnection.HTTP_UNAVAILABLE -> "Service Unavailable"
    else -> "Unknown Error"
}

/**
 * Checks the range first and then the exact code: 404 gives the NotFound object, 418 gives
 * UnknownClientError(418) and 503 gives ServerError(503); any code outside 400..599 becomes
 * UnknownError, carrying the exception's message.
 */
private fun toHttpFailure(code: Int, exception: HttpException): Result2.Failure = when (code) {
    in 400..499 -> when (code) {
        HttpURLConnection.HTTP_BAD_REQUEST -> Result2.Failure.HttpError.ClientError.BadRequest
        HttpURLConnection.HTTP_UNAUTHORIZED -> Result2.Failure.HttpError.ClientError.Unauthorized
        HttpURLConnection.HTTP_FORBIDDEN -> Result2.Failure.HttpError.ClientError.Forbidden
        HttpURLConnection.HTTP_NOT_FOUND -> Result2.Failure.HttpError.ClientError.NotFound
        else -> Result2.Failure.HttpError.ClientError.UnknownClientError(code)
    }

    in 500..599 -> Result2.Failure.HttpError.ServerError(code)
    else -> Result2.Failure.UnknownError(code, "Unexpected HTTP: ${exception.message()}")
}

fun <T> toResult(response: Response<T>): Result2<T> {
    return if (response.isSuccessful) {
        // A 2xx response with a null body, and any 204, is reported as Empty rather than Success,
        // so callers must handle Empty on its own.
        if (response.body() != null && response.code() != 204) {
            Result2.Success(response.body()!!)
        } else {
            Result2.Empty
        }
    } else {
        try {
            toHttpFailure(response.code(), HttpException(response))
        } catch (e: Exception) {
            // If building the failure throws, the error body text is used instead; the response's
            // status message stands in when the body is missing or empty.
            val errorBody = response.errorBody()?.string()?.takeIf { it.isNotEmpty() } ?: response.message()
            Result2.Failure.UnknownError(response.code(), errorBody!!)
        }
    }
}

fun <T> Result2<T>.asFailure(): Result2.Failure? = this as? Result2.Failure

/**
 * Returns the receiver unchanged so calls can be chained; the action runs only for a Failure,
 * which becomes its receiver.
 */
fun <T> Result2<T>.onFailure(action: Result2.Failure.() -> Unit): Result2<T> = apply {
    asFailure()?.let { action(it) }
}

/**
 * Empty and Failure skip the action; the unwrapped data is the receiver for Success.
 */
fun <T> Result2<T>.onSuccess(action: T.() -> Unit): Result2<T> = apply {
    if (this is Result2.Success) action(this.data)
}

// Runs the call on the dispatcher with a timeout and maps any thrown error to a failure result.
suspend fun <T> safeApiCall(
    dispatcher: CoroutineDispatcher,
    timeoutSeconds: Long = 15L,
    apiCall: suspend () -> Response<T>,
): Result2<T> = withContext(dispatcher) {
    // runCatching catches every Throwable from the block: HttpException goes through
    // toHttpFailure, IOException becomes NetworkError, and anything else becomes UnknownError with
    // code -1.
    runCatching {
        // The time limit covers both the call and toResult; when it runs out, withTimeout throws
        // TimeoutCancellationException, which the mapping below turns into Cancelled.
        withTimeout(timeoutSeconds.toDuration(DurationUnit.SECONDS)) {
            val response = apiCall.invoke()

            toResult(response)
        }
    }.getOrElse { throwable ->
        when (throwable) {
            is TimeoutCancellationException -> Result2.Failure.Cancelled
            is HttpException -> toHttpFailure(throwable.code(), throwable)
            is IOException -> Result2.Failure.NetworkError(throwable.message ?: "IO Exception occurred")
            else -> Result2.Failure.UnknownError(-1, throwable.message ?: "Unknown network error")
        }
    }
}

/**
 * Only Exception subclasses are logged and wrapped; cancellation and other Throwables propagate.
 */
suspend inline fun <T> safeCall(crossinline block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Each caught Exception is logged before it is wrapped, so callers receive the failure
        // without having to log it.
        ErrorLogger.logException(e)
        Result.failure(e)
    }
}
