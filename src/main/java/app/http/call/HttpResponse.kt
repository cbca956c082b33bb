/*
 * Holds a received HTTP status, headers and body.
 */
package app.http.call

import aws.smithy.kotlin.runtime.ProtocolResponse
import aws.smithy.kotlin.runtime.http.Headers
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpStatusCode

data class HttpResponse(
  val status: HttpStatusCode,
  val headers: Headers,
  val body: HttpBody,
) : ProtocolResponse {
  /**
   * Computed from the status's string form on each read, so it always matches status.
   */
  override val summary: String
    get() = "HTTP $status"
}
