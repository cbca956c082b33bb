/*
 * Bundles one HTTP exchange: the request, the response, when each happened, and the coroutine
 * context the call ran in.
 */
package app.http.call

import aws.smithy.kotlin.runtime.http.request.HttpRequest
import aws.smithy.kotlin.runtime.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

data class HttpCall(
  val request: HttpRequest,
  val response: HttpResponse,
  val requestTime: Instant,
  val responseTime: Instant,
  val callContext: CoroutineContext = EmptyCoroutineContext,
)
