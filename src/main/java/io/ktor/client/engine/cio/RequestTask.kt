package io.ktor.client.engine.cio

import io.ktor.client.request.HttpRequestData as RequestData
import io.ktor.client.request.HttpResponseData as ResponseData
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred

/**
 * Bundles a request with the deferred for its response and the coroutine context to use.
 */
internal data class RequestTask(
    val request: RequestData,
    val response: CompletableDeferred<ResponseData>,
    val context: CoroutineContext
)
