package app.http.call

import aws.smithy.kotlin.runtime.http.HttpBody
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * Cancels the response body channel, if there is one, then completes the call's job and waits for it.
 * Errors while cancelling the body are ignored.
 */
suspend fun HttpCall.cancelAndJoin() {
  // Without a CompletableJob in the context there is nothing to complete, so the body is left
  // uncancelled too.
  val job = callContext[Job.Key] as? CompletableJob ?: return
  try {
    (response.body as? HttpBody.ChannelContent)?.readFrom()?.cancel(null)
  } catch (e: Throwable) {
  }
  job.complete()
  job.join()
}
