/*
 * Builds a Retrofit RetrofitApi over OkHttp with three application interceptors, run in the order
 * they are added: gzip of POST and PUT bodies, then failure reporting with token refresh and
 * retry, then logging. Because logging comes last, it sees every attempt the retry step makes, and
 * each retry resends the already compressed request. Logging either prints basic request and
 * response lines or passes full body-level output through a redaction step. That step keeps only
 * start and end lines, refresh tokens cut at their last dot, and JSON error bodies. Failed
 * responses are reported as events on the general event bus.
 */
package network

import com.pelberen.sdk.common.logging.Logger
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.eventCollecting.EventCollectorData
import com.pelberen.sdk.models.eventCollecting.EventCollectorType
import event.EventCollectorEvent
import app.helpers.EventBusRegistry
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object OkHttpClientFactory {
    /**
     * A single SLF4J logger named okhttp; both the basic and the redacted log paths write to it.
     */
    private val logger: org.slf4j.Logger = LoggerFactory.getLogger("okhttp")

    /**
     * Passes basic-level lines through with no filtering.
     */
    private fun logBasic(message: String) {
        Logger.logDebug(logger, message)
    }

    // Reports failures, refreshes the access token on 401 and retries responses that are not 4xx
    @Throws(IOException::class)
    private fun refreshAndRetry(refreshTokenListener: RefreshTokenProvider?, maxRetryCount: Int,
        chain: Interceptor.Chain,
    ): Response {
        val request = chain.request()
        // First attempt. An IOException thrown here propagates to the caller with no retry,
        // because nothing catches it.
        var response = chain.proceed(request)
        if (!response.isSuccessful) {
            // Any non-2xx code is reported, including 4xx. Only the first response is reported;
            // the refreshed attempt and the loop retries are not.
            val failureData = EventCollectorData.unknownEventDataFactory(EventCollectorType.RESTFailure,
                "Got ${response.code} for ${request.url}\nMessage: ${response.message}"
            )
            EventBusRegistry.getBus(EventBusType.GENERAL).post(EventCollectorEvent(failureData))
        }
        // Tracks the last request sent, so loop retries after a refresh still carry the new bearer
        // header.
        var retryRequest = request
        if (response.code == 401 && refreshTokenListener != null) {
            // The status is read once per 401. With no success or an empty token, the 401 is
            // returned unchanged, since the loop below skips 4xx codes.
            val refreshAccessTokenStatus = refreshTokenListener.refreshStatus
            if (refreshAccessTokenStatus.isSuccess && !refreshAccessTokenStatus.accessToken.isNullOrEmpty()) {
                retryRequest = request.newBuilder().header("Authorization", "Bearer ${refreshAccessTokenStatus.accessToken}").build()
                // Closes the old response to release its connection before the chain is run again.
                response.close()
                response = chain.proceed(retryRequest)
            }
        }
        // Only non-4xx failures, such as 5xx, are retried. Retries are counted per request, so
        // maxRetries bounds the retries of each request. A value of 0 disables retries.
        var retries = 0
        // Example: with maxRetryCount 2 and a server that keeps answering 503, proceed runs three
        // times and the third 503 is returned. A 401 that is followed by a successful refresh adds
        // one more attempt before the loop starts.
        while (!response.isSuccessful && response.code !in 400..499 && retries < maxRetryCount) {
            retries++
            response.close()
            // proceed runs the rest of the chain again with the last request that was sent.
            response = chain.proceed(retryRequest)
        }
        // The last response is returned whether it succeeded or not, so callers see its final
        // status code.
        return response
    }

    @Throws(IOException::class)
    private fun gzipRequest(shouldCompressToGzip: Boolean, chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method
        // PATCH, DELETE and every other method pass through uncompressed, whatever the flag says.
        val isApplicableMethod = (method == "POST") || (method == "PUT")
        if (shouldCompressToGzip && isApplicableMethod)
        {
            // The body is replaced by a streaming gzip wrapper under the same method, and the
            // header tells the server to decompress it.
            val compressedRequest = request.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(method, gzip(request.body))
                .build()
            return chain.proceed(compressedRequest)
        }
        return chain.proceed(request)
    }

    private fun logHttp(message: String) {
        // Receives every line that body-level logging emits, headers and bodies included; only
        // lines matched below are logged.
        logRedactedMessage(message)
    }

    // to avoid logging sensitive information
    private fun logRedactedMessage(message: String) {
        // Lines with --> or <-- are the request and response start and end lines, and they are
        // logged in full.
        if ((message.contains("-->") || message.contains("<--")))
            Logger.logInfo(logger, message)
        else {
            // A form body containing grant_type is a token request. Only its refresh_token value
            // is logged. A password-grant body has no such field, so it logs only the not-found
            // error.
            if (message.contains("grant_type=")) {
                // The captured value runs from after refresh_token= up to the next & or the end of
                // the line.
                val refreshTokenMatcher = "refresh_token=([^&]+)".toRegex().find(message)
                val refreshToken: String? = refreshTokenMatcher?.groups?.get(1)?.value
                if (refreshToken != null) {
                    // Drops the final dot and everything after it, so a.b.c logs as a.b; a value
                    // without a dot stays unchanged.
                    val refreshTokenWithoutSignature = refreshToken.replace("\\.[^.]+$".toRegex(), "")
                    Logger.logInfo(logger,"post using token - (without signature): $refreshTokenWithoutSignature")
                } else
                    Logger.logError(logger, "Refresh token not found in the message")
            }
            else if (message.contains("""{"error":""")) {
                Logger.logError(logger, message)
            }
            else {
                // Looks for a JSON refresh_token field. 17 is the length of the quoted key, colon
                // and opening quote, so start lands on the first character of the value.
                var start = message.indexOf("\"refresh_token\":\"")
                if (start != -1) {
                    start += 17
                    val end = message.indexOf("\"", start)
                    // An empty value (end equals start) or a missing closing quote (end is -1)
                    // logs nothing. Any other line that matches none of these checks is dropped.
                    if (end > start) {
                        val refreshTokenWithoutSignature = message.substring(start, end).replace("\\.[^.]+$".toRegex(), "")
                        Logger.logInfo(logger, "refresh token - (without signature): $refreshTokenWithoutSignature")
                    }
                }
            }
        }
    }

    /**
     * Compression happens while OkHttp writes the request, so nothing is buffered up front. A
     * length of -1 marks the size as unknown. A null body still produces an empty gzip stream.
     */
    private fun gzip(body: RequestBody?): RequestBody =
        object: RequestBody() {
            override fun contentType(): MediaType? = body?.contentType()
            override fun contentLength(): Long = -1
            override fun writeTo(sink: BufferedSink) {
                val bufferedSink = GzipSink(sink).buffer()
                body?.writeTo(bufferedSink)
                // Closing writes the gzip trailer and also closes the sink passed in.
                bufferedSink.close()
            }
        }

    /**
     * Each call builds a new OkHttpClient and Retrofit instance. The timeout is in seconds and
     * sets only the read timeout.
     */
    fun create(
        baseUrl: String,
        maxRetries: Int,
        refreshTokenListener: RefreshTokenProvider?,
        shouldCompressToGzip: Boolean = false,
        timeout: Long = 20
    ): RetrofitApi {
        // Body-level logging goes through redaction. It is chosen only when refreshTokenListener
        // is null.
        val httpLoggingInterceptor = HttpLoggingInterceptor { message ->
            logHttp(message)
        }.apply {
            setLevel(HttpLoggingInterceptor.Level.BODY)
        }
        // Basic level logs only the request and response lines, so no bodies or headers reach this
        // path.
        val basicLoggingInterceptor = HttpLoggingInterceptor { message ->
            logBasic(message)
        }.apply {
            setLevel(HttpLoggingInterceptor.Level.BASIC)
        }
        val refreshAndRetryInterceptor = Interceptor {
            refreshAndRetry(refreshTokenListener, maxRetries, it)
        }
        val gzipRequestInterceptor = Interceptor {
            gzipRequest(shouldCompressToGzip, it)
        }
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder()
                .readTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(gzipRequestInterceptor)
                .addInterceptor(refreshAndRetryInterceptor)
                .addInterceptor(if (refreshTokenListener != null) basicLoggingInterceptor else httpLoggingInterceptor)
                .build())
            .build().create(RetrofitApi::class.java)
    }
}
