/*
 * Attaches an access token from a TokenProvider to each outgoing gRPC call as an authorization
 * header, and renews it when a call closes as unauthenticated. interceptCall wraps the channel's
 * call in a ClientCall that forwards every operation to the inner call. Its start first blocks
 * until a token is cached, then sends the headers. The token field is shared by all calls made
 * through one interceptor, and the mutex serialises fetches.
 */
package org.weltalin.android_sdk

import io.grpc.Attributes
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCallListener
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retry2.Attempt
import retry2.AttemptFactory

import org.weltalin.android_sdk.util.getRetry5JitterBackoff
import org.weltalin.android_sdk.util.log

import app.time3.DelayMillis
import app.time3.UnsetDelay
import app.time3.ZeroDelay

class JwtInterceptor(
    private val tokenProvider: TokenProvider
) : ClientInterceptor {

  /**
   * Null until the first fetch succeeds; a failed fetch leaves the previous value in place.
   */
  private var token: String? = null
  private val mutex = Mutex()

  override fun <ReqT : Any?, RespT : Any?> interceptCall(
      method: MethodDescriptor<ReqT, RespT>,
      callOptions: CallOptions,
      next: Channel
  ): ClientCall<ReqT, RespT> {
    return object : ClientCall<ReqT, RespT>() {
      private val intercepted = next.newCall(method, callOptions)

      // Fetches a token from the provider, retrying with the jitter backoff policy.
      private suspend fun getNewToken() =
        try {
          log("IN TRY GET AUTH TOKEN: ${method.bareMethodName}")
          // Created on the first failure, then carried across retries so the policy sees the
          // failures and delays so far.
          var attempt: Attempt? = null
          val retry = getRetry5JitterBackoff()
          while (true) {
            try {
              token = tokenProvider.getToken().access
              break
            } catch (e: Throwable) {
              // Cancellation is not retried; it leaves the retry loop at once.
              if (e is CancellationException) throw e
              if (attempt == null) attempt = AttemptFactory.initial()

              // ZeroDelay retries immediately, UnsetDelay means the policy has given up and
              // rethrows the last error, and any other delay suspends for delayMillis before the
              // next try.
              when (val backoff = retry.nextDelay(attempt.toFailedAttempt(e))) {
                ZeroDelay.value -> attempt.recordAttemptWithoutDelay()

                UnsetDelay.value -> throw e

                else -> {
                  val waiting = backoff.delayMillis
                  delay(waiting)
                  attempt.recordDelay(waiting)
                }

              }
            }
          }
        } catch (e: Exception) {
          // Exceptions, including the one rethrown when retries run out, are logged and swallowed
          // here, so callers see no error and token keeps what it held.
          log("ERROR GETTING TOKEN: $e", e)
        }

      /**
       * Blocks the calling thread. It fetches only when no token is cached, and the check sits
       * inside the lock, so a caller that waited skips the fetch if the first one stored a token.
       */
      private fun getToken() = runBlocking {
        mutex.withLock { if (null == token) getNewToken() }
      }

      /**
       * Always fetches, replacing any cached token; it is called after an UNAUTHENTICATED close.
       */
      fun refreshToken() = runBlocking {
        mutex.withLock { getNewToken() }
      }

      override fun cancel(message: String?, cause: Throwable?) {
        log("IN cancel")
        intercepted.cancel(message, cause)
      }

      override fun getAttributes(): Attributes {
        log("IN getAttributes")
        return intercepted.attributes
      }

      override fun halfClose() {
        log("IN halfClose")
        intercepted.halfClose()
      }

      override fun isReady(): Boolean {
        log("IN isReady")
        return intercepted.isReady
      }

      override fun request(numMessages: Int) {
        log("IN request")
        intercepted.request(numMessages)
      }

      override fun sendMessage(message: ReqT) {
        log("IN sendMessage")
        intercepted.sendMessage(message)
      }

      override fun setMessageCompression(enabled: Boolean) {
        log("IN setMessageCompression")
        intercepted.setMessageCompression(enabled)
      }

      override fun start(
          responseListener: ClientCall.Listener<RespT>,
          headers: Metadata
      ) {
        log("IN CLIENT CALL START: ${method.bareMethodName}")
        getToken()
        log("AFTER GET TOKEN")
        // If every fetch failed, the call still starts, just without the authorization header.
        if (null != token) headers.put(
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER),
            token
        )
        log("###TOKEN: ${if (token != null) "<hidden>" else null}")
        intercepted.start(object : ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
          override fun onClose(status: Status, trailers: Metadata) {
            log("CALL STATUS = $status, method = ${method.bareMethodName}")
            when (status.code) {
              // The new token is fetched before the listener sees the close, so this call still
              // fails but later calls use the new token; the fetch blocks the thread delivering
              // onClose.
              Status.Code.UNAUTHENTICATED -> {
                log("UNAUTHENTICATED, GET NEW TOKEN! ${method.bareMethodName}")
                val cause = status.cause
                val desc = status.description
                log("UNAUTH cause = $cause, desc = $desc")
                refreshToken()
                log("NEW TOKEN = ${if (token != null) "<hidden>" else null}")
                super.onClose(status, trailers)
              }
              else -> {
                log("CLOSE SESSION = $status, method = ${method.bareMethodName}")
                super.onClose(status, trailers)
              }
            }
          }
          override fun onMessage(message: RespT) {
            super.onMessage(message)
            log("IN ON MESSAGE!")
          }
          override fun onReady() {
            super.onReady()
            log("IN ON READY!")
          }
        }, headers)
      }
    }
  }
}
