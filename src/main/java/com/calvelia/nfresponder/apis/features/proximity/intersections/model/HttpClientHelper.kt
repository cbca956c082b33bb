/*
 * Sends blocking GET and POST requests through one OkHttpClient shared by every instance, and
 * turns each outcome into an HttpResult. SuccessHttpResponse carries the body text.
 * FailedHttpResponse carries the HTTP status and message, or code -1 with the exception text when
 * the call itself throws. Both methods build a Request from the URL and Headers, execute it, close
 * the response body and print the elapsed milliseconds before returning.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import okhttp3.Response

class HttpClientHelper {
    private val onFailure: (HttpResult) -> Unit = {}

    abstract class HttpResult(private val success: Boolean)
    data class SuccessHttpResponse(val result: String) : HttpResult(true)
    data class FailedHttpResponse(val code: Int, val message: String) : HttpResult(false)

    /**
     * addHeader appends, so a name given twice is sent twice rather than replaced.
     */
    data class Headers(val pairs: List<Pair<String, String>>) {
        constructor(vararg pairs: Pair<String, String>) : this(pairs.toList())
    }

    data class Body(val body: String, val mime: String)

    @Throws(IOException::class)
    fun get(url: String, headers: Headers): HttpResult {
        val start = System.currentTimeMillis()
        val request = Request.Builder().apply {
                url(url)
                headers.pairs.forEach { addHeader(it.first, it.second) }
            }
            .get()
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            // Exceptions from the call never reach the caller; they return early here, so no
            // timing line is printed for them.
            return FailedHttpResponse(-1, "$e")
        }

        val result = if (response.isSuccessful) {
            // A successful response with no body yields an empty string, not a failure.
            SuccessHttpResponse(response.body?.string() ?: "").also {
                response.closeResponse()
            }
        } else {
            FailedHttpResponse(response.code, response.message).also {
                onFailure(it)
                response.closeResponse()
            }
        }
        println("$url took ${System.currentTimeMillis() - start}")
        return result
    }

    @Throws(IOException::class)
    fun post(url: String, body: Body, headers: Headers): HttpResult {
        val start = System.currentTimeMillis()
        val request = Request.Builder()
            .apply {
                url(url)
                headers.pairs.forEach { addHeader(it.first, it.second) }
            }
            .post(
                body.body.toRequestBody(body.mime.toMediaType())
            )
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            return FailedHttpResponse(-1, "$e")
        }

        val result = if (response.isSuccessful) {
            SuccessHttpResponse(response.body?.string() ?: "").also {
                response.closeResponse()
            }
        } else {
            FailedHttpResponse(response.code, response.message).also {
                onFailure(it)
                response.closeResponse()
            }
        }
        println("$url took ${System.currentTimeMillis() - start}")
        return result
    }

    /**
     * Any exception from closing is swallowed, so cleanup never replaces the result already built.
     */
    private fun Response.closeResponse() {
        try {
            body?.close()
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * lazy creates the client on the first request and, being synchronized by default, creates
         * it only once across threads.
         */
        private val clientLazy = lazy { OkHttpClient() }
        private val client get() = clientLazy.value
    }
}
