/*
 * Wraps the service's REST endpoints for device registration, location lookup and map lookup,
 * attaching a JWT to authenticated calls. Authenticated requests run inside withRetry, build a
 * fresh client from authClient and read a token from getAuth, which caches tokens per apiKey and
 * device id pair in authTokens. When responseAuth sees a 401, or a 403 whose body starts with JWT,
 * it drops the cached token and throws HttpUnauthorizedException. withRetry then runs the block
 * once more, and getAuth fetches a new token. registerDevice uses its own plain client and sends
 * no token.
 */
package org.weltalin.android_sdk.rest_api

import android.content.Context
import android.location.Location
import android.os.Build
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpCallValidatorConfig
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.weltalin.android_sdk.ApiConfig
import org.weltalin.android_sdk.AuthInfo
import org.weltalin.android_sdk.AuthToken
import org.weltalin.android_sdk.JwtTokenProvider
import org.weltalin.android_sdk.ServerLocationList
import org.weltalin.android_sdk.ServerMapList
import org.weltalin.android_sdk.db.KeyInfo
import org.weltalin.android_sdk.util.Utils
import com.github.michaelbull.retry.attempt.firstAttempt
import com.github.michaelbull.retry.instruction.ContinueRetrying
import com.github.michaelbull.retry.instruction.StopRetrying
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.continueIf
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.policy.stopAtRetries

class WeltalinRest(private val target: String, private val apiKey: String) {

  constructor(ki: KeyInfo) : this(ki.authTarget, ki.apiKey)

  constructor(conf: ApiConfig) : this(conf.authTarget, conf.key)

  constructor(auth: AuthInfo) : this(auth.target, auth.apiKey)

  // Returns the cached AuthToken for given arguments, fetching a new one if needed
  private suspend fun getAuth(apiKey: String, deviceId: String): AuthToken {
    // A cache hit returns without any network call. A miss asks JwtTokenProvider for a token and
    // stores it under the same pair, so later calls reuse it until invalidateAuth removes it.
    authTokens[apiKey to deviceId]?.let { return it }
    val jwtProvider = JwtTokenProvider(target, apiKey, deviceId)
    val token = jwtProvider.getToken()
    authTokens[apiKey to deviceId] = token
    return token
  }

  // Force new auth on next call
  private fun invalidateAuth(apiKey: String, deviceId: String) {
    authTokens.remove(apiKey to deviceId)
  }

  private val authTokens = mutableMapOf<Pair<String, String>, AuthToken>()

  // Keeps retrying only while the failure is an HttpUnauthorizedException
  private val continueIfUnauth: RetryPolicy<Throwable> = continueIf { failure ->
    failure.failure is HttpUnauthorizedException
  }

  /** Runs block, retrying it on HttpUnauthorizedException while the retry policy allows */
  private suspend fun <T> withRetry(
    block: suspend () -> T
  ): T {
    // The combined policy continues only for HttpUnauthorizedException and stops after one retry,
    // so the block runs at most twice. Any other failure is rethrown at once.
    val retryPolicy = continueIfUnauth + stopAtRetries(1)

    val attempt = firstAttempt()

    while (true) {
      try {
        return block()
      } catch (e: CancellationException) {
        // Rethrown untouched so that coroutine cancellation is not retried or swallowed by the
        // Throwable catch below.
        throw e
      } catch (throwable: Throwable) {
        // Check if we should retry
        val instruction = retryPolicy(attempt.failedWith(throwable))
        when {
          instruction == StopRetrying -> {
            // Rethrow the last error
            throw throwable
          }

          instruction == ContinueRetrying -> {
            // No delay requested, record immediate retry
            attempt.retryImmediately()
          }

          else -> {
            // Wait for the requested delay before retrying
            val delayMillis = instruction.delayMillis
            delay(delayMillis)
            attempt.retryAfter(delayMillis)
          }
        }
      }
    }
  }

  private fun HttpCallValidatorConfig.responseAuth(
    deviceId: String
  ) {
    // Runs only for responses that already failed validation. Returning normally lets the original
    // exception reach the caller unchanged.
    handleResponseExceptionWithRequest { exception, _ ->
      if (exception !is ClientRequestException) // 4xx Client Error Responses
        return@handleResponseExceptionWithRequest
      when (exception.response.status) {
        HttpStatusCode.Forbidden -> { // 403
          val body: String = exception.response.body()
          // A 403 counts as an auth failure only when its body text starts with JWT. Any other 403
          // keeps its original exception.
          if (!body.startsWith("JWT"))
            return@handleResponseExceptionWithRequest
        }

        HttpStatusCode.Unauthorized -> { // 401
        }

        else -> {
          return@handleResponseExceptionWithRequest
        }
      }
      // At this point, we know that the auth key was invalid
      invalidateAuth(apiKey, deviceId)
      // Thrown after the token is dropped, so the retry in withRetry gets a fresh token through
      // getAuth.
      throw HttpUnauthorizedException()
    }
  }

  private fun authClient(
    deviceId: String,
    logs: Boolean = false
  ) =
    HttpClient(Android) {
      install(ContentNegotiation) {
        json(json)
      }
      // Makes non-2xx responses throw, which is what feeds responseAuth.
      expectSuccess = true
      HttpResponseValidator {
        responseAuth(deviceId)
      }
      if (logs) install(Logging) {
        level = LogLevel.ALL
      }
    }

  /**
   * Used by authClient's content negotiation. Unknown fields are skipped, and null or unknown enum
   * values for fields with defaults fall back to those defaults.
   */
  val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
  }

  /**
   * Registers new device id with configured apiKey
   */
  suspend fun registerDevice(context: Context): String {
    val androidId = Utils.getAndroidId(context)
    return registerDevice(androidId)
  }

  /**
   * Registers new device id with configured apiKey
   */
  suspend fun registerDevice(uniqueId: String): String {
    val client = HttpClient(Android) {
      install(ContentNegotiation) {
        json()
      }
    }

    val res = client.use {
      val result = it.submitForm(
        "$target/auth/register/device",
        formParameters = Parameters.build {
          append("api_key", apiKey)
          append("location_id", "0")
          append("manufacturer", Build.MANUFACTURER)
          append("model", Build.MODEL)
          append("android_id", uniqueId)
        }
      )
      result
    }
    // The response is read as JSON with a device_id field through DeviceId.
    return res.body<DeviceId>().deviceId
  }

  @Serializable
  private data class DeviceId(
    @SerialName("device_id") val deviceId : String,
  )

  suspend fun getLocations(
    deviceId: String,
    location: Location?
  ): ServerLocationList =
    withRetry {
      authClient(deviceId).use {
        // Fetched inside the retried block so that a retry after invalidation uses a new token
        // rather than the rejected one.
        val auth = getAuth(apiKey, deviceId)
        it.get("$target/locations") {
          // Coordinates are sent only when a location is given. With null, only customer_id is
          // added as a parameter.
          location?.let { loc ->
            parameter("latitude", loc.latitude.toString())
            parameter("longitude", loc.longitude.toString())
          }
          parameter("customer_id", auth.customerId)
          header(HttpHeaders.Authorization, "Bearer ${auth.access}")
        }.body()
      }
    }

  /**
   * Get maps for selected location
   */
  suspend fun getMaps(deviceId: String, locationId: String): ServerMapList =
    withRetry {
      authClient(deviceId).use {
        val auth = getAuth(apiKey, deviceId)
        // Unlike getLocations, this request sends no customer_id and puts location_id directly
        // into the URL.
        it.get("https://test-api.example/maps?location_id=$locationId") {
          header(HttpHeaders.Authorization, "Bearer ${auth.access}")
        }.body()
      }
    }
}
