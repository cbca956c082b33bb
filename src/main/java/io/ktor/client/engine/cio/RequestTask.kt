/*
 * Bundles HTTP request data with a CompletableDeferred that receives its response data, plus a
 * coroutine context.
 */
package io.ktor.client.engine.cio

import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred

internal data class RequestTask(
    val request: HttpRequestData,
    val response: CompletableDeferred<HttpResponseData>,
    val context: CoroutineContext
)
