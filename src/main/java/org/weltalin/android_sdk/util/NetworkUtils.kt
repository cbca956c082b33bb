package org.weltalin.android_sdk.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.decorrelatedJitterBackoff
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.policy.stopAtAttempts
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.isSuccess
import java.net.URL
import kotlin.random.Random
import app.time3.DelayMillis
import app.time3.UnsetDelay
import app.time3.ZeroDelay
import app.time3.toDelay
import retry2.FailedAttempt

/**
 * Gives up after 5 attempts; waits between them use decorrelated jitter from a 100 ms base, capped
 * at 5000 ms.
 */
val Retry5JitterBackoff : RetryPolicy<Throwable> = stopAtAttempts<Throwable>(5) + decorrelatedJitterBackoff(100L, 5000L)

/**
 * The same policy as [Retry5JitterBackoff] for loops that keep their own retry2 attempt: after the
 * 5th failed attempt nextDelay gives UnsetDelay (stop), before it a decorrelated jitter wait between
 * 100 ms and three times the previous wait, capped at 5000 ms.
 */
fun getRetry5JitterBackoff(): JitterBackoff = JitterBackoff(attempts = 5, base = 100L, max = 5000L)

class JitterBackoff(private val attempts: Int, private val base: Long, private val max: Long) {
    /** The wait before retrying after [attempt]: UnsetDelay to give up, ZeroDelay to retry at once. */
    fun nextDelay(attempt: FailedAttempt<Throwable>): DelayMillis {
        if (attempt.number + 1 >= attempts) return UnsetDelay.value
        // The first wait starts from base; later ones from the wait before.
        val previous = maxOf(attempt.previousDelay, base)
        val upper = minOf(max, previous * 3)
        val wait = if (upper <= base) base else Random.nextLong(base, upper + 1)
        return if (wait <= 0L) ZeroDelay.value else wait.toDelay()
    }
}

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    // No active network gives null capabilities and counts as unavailable, as does a network with
    // none of these three transports.
    return networkCapabilities != null && (
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            )
}

suspend fun URL.postForm(
    params: Map<String, String>,
    headers: Map<String, String> = emptyMap()): String {

    // A new client is built per call, and use closes it even when the error below is thrown.
    return HttpClient(Android).use { client ->
        val requestUrl = this.toString()
        val parameters = io.ktor.http.Parameters.build {
            params.forEach { (key, value) -> append(key, value) }
        }
        // encodeInQuery = false: the form parameters are sent in the POST form body
        val httpResponse = client.submitForm(requestUrl, parameters, encodeInQuery = false) {
            headers {
                headers.forEach { (name, value) ->
                    this.append(name, value)
                }
            }
        }
        // The body is read before the status check so that it can go into the error message.
        val responseBody = httpResponse.body<String>()
        if (!httpResponse.status.isSuccess()) {
            val status = httpResponse.status.value
            throw RuntimeException("HTTP error: URL = $this, Status = $status, Body = $responseBody")
        }

        return@use responseBody
    }
}

suspend fun URL.postText(): String {

    return HttpClient(Android).use { client ->
        val httpResponse = client.post(this)
        val responseText = httpResponse.body<String>()
        System.out.println("DEVREG: $responseText")

        if (!httpResponse.status.isSuccess()) {
            val status = httpResponse.status.value
            throw RuntimeException("HTTP error: URL = $this, Status = $status, Body = $responseText")
        }
        return@use responseText
    }
}
