/*
 * Sends HTTPS requests and turns each outcome into an ApiResponse. execute opens the connection
 * and applies headers, which default to buildHeaders with the stored access token. It writes any
 * body, reads the status, and passes it to the companion-wide responseHook with this client's
 * errorCodes. It then reads the body, which is gunzipped when the server says gzip. Every request
 * is logged to ServerLog and recorded in a CallTrace and RequestMetrics. Failures become error
 * responses carrying the status and, when readable, the server's error body.
 */
package app.net

import app.json2.JsonBuilder
import util.lowercaseDefault
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.logcat.ServerLog
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import logging.BaseLogEvent
import streams.readText

class ApiClient {

    /**
     * Duplicates collapse in the set; the codes are only handed to responseHook, and nothing else
     * in execute reads them. Returns this so calls can be chained.
     */
    fun addErrorCodes(vararg errorCodes: Int): ApiClient {
        this.errorCodes.apply {
            addAll(errorCodes.toList())
        }
        return this
    }

    private val errorCodes = mutableSetOf<Int>()

    companion object ClientDefaults {
        // Shared by every ApiClient, because it lives in the companion. It is called with the URL,
        // status, request body and error codes after the status is read and before the body is
        // read.
        private var responseHook: (String, Int, String?, Set<Int>) -> Unit = { _, _, _, _ ->
            /* no-op */
        }

        // The same pair as buildHeaders but never with Authorization; a new map each call.
        fun defaultHeaders(): Map<String, String> = hashMapOf(
                "Content-Type" to "application/json",
                "Accept-Encoding" to "gzip")

        fun authHeader() =
                buildHeaders()["Authorization"] ?: ""

        // Reads the token on every call, so a changed token applies to the next request. A null or
        // empty token leaves Authorization out entirely; token "abc" gives "Bearer abc".
        fun buildHeaders(): HashMap<String, String> {
            return HashMap<String, String>().apply {
                put("Content-Type", "application/json")
                put("Accept-Encoding", "gzip")

                ConfigurationStore.getInstance().getServerDetails().accessToken?.let { e ->
                    if (e.isNotEmpty()) {
                        put("Authorization", "Bearer $e")
                    }
                }
            }
        }

        // Replaces the previous hook rather than adding to it, so the last caller wins for all
        // clients.
        fun setResponseHook(func: (String, Int, String?, Set<Int>) -> Unit) {
            responseHook = func
        }

        /** The companion itself, for callers that read the client defaults through it. */
        val defaults: ClientDefaults get() = this
        // Same as defaults: returns the companion object, with nothing created lazily.
        val defaultLazy: ClientDefaults get() = this

        // Every name below gives the Authorization header value ("Bearer <token>"), or "" when
        // no token is stored; headers gives the full default header map.
        @get:JvmName("authorizationValue")
        val authorization: String get() = authHeader()
        @get:JvmName("authTokenValue")
        val authToken: String get() = authHeader()
        val authorizationHeader: String get() = authHeader()
        val headers: Map<String, String> get() = buildHeaders()

        fun authorization(): String = authHeader()
        fun authorizationHeader(): String = authHeader()
        fun getAuthHeader(): String = authHeader()
        fun getAuthToken(): String = authHeader()
        fun getAuthorization(): String = authHeader()
        fun getChatAuthToken(): String = authHeader()
        fun createAuthToken(): String = authHeader()
        fun bearerToken(): String = authHeader()
        fun token(): String = authHeader()
        fun headers(): Map<String, String> = buildHeaders()
        fun newHeaders(): Map<String, String> = buildHeaders()
    }

    class RequestParams {
        private var _chars = "UTF-8"
        /**
         * Both timeouts are held in milliseconds; the default 20000 is 20 seconds.
         */
        private var _readTimeout = 20000
        private var _connectTimeout = 20000

        val charset
            get() = _chars

        val connectTimeout get() = _connectTimeout
        val readTimeout get() = _readTimeout

        /**
         * Takes seconds and stores milliseconds, connect first: withTimeouts(5, 30) gives connect
         * 5000 and read 30000. Mutates and returns this instance.
         */
        fun withTimeouts(connectTimeout: Int, readTimeout: Int): RequestParams {
            _readTimeout = 1000 * readTimeout
            _connectTimeout = 1000 * connectTimeout
            return this
        }
    }


    @Suppress("SameParameterValue")
    fun execute(urlStr: String, method: String, data: String?, attributes: Map<String, String>?,
                parameters: RequestParams?): ApiResponse {

        // Blank or relative paths are rejected before any metrics, trace or log entry is made.
        if (urlStr.isBlank() || urlStr.startsWith("/")) {
            return ApiResponse(FileNotFoundException("InvalidURI"))
        }

        val callTrace = CallTrace(urlStr)
        val requestMetrics = RequestMetrics.start(urlStr, data?.length ?: 0)

        // Caller headers replace the defaults wholly, so no Authorization is sent unless the
        // caller includes it.
        val headers = attributes ?: buildHeaders()
        val params = parameters ?: RequestParams()

        val timer = Stopwatch()

        // Stays -1 when the failure happens before a status is read, such as on connect errors.
        var opcode = -1
        var connection: HttpsURLConnection? = null
        try {
            // Only URLs whose connection is an HttpsURLConnection pass this cast; any other kind
            // throws and is handled by the catch below.
            val c: HttpsURLConnection = URL(urlStr).openConnection() as HttpsURLConnection
            connection = c
            c.connectTimeout = params.connectTimeout
            c.readTimeout = params.readTimeout
            c.requestMethod = method
            for ((header, value) in headers) {
                c.setRequestProperty(header, value)
            }
            c.doInput = true

            // Send the request body, if any.
            if (data != null) {
                // Must be set before outputStream is requested; closing the writer flushes the
                // whole body before the status is read.
                c.doOutput = true
                val os = c.outputStream
                val bw = BufferedWriter(OutputStreamWriter(os, params.charset))
                bw.write(data)
                bw.close()
            }

            // Reading the status sends the request and waits. For statuses of 400 and above,
            // inputStream throws below, so those requests end in the catch with opcode set.
            val responseCode = c.responseCode
            opcode = responseCode

            responseHook(urlStr, responseCode, data, errorCodes)

            val encoding = c.contentEncoding?.lowercaseDefault()
            val istream = if (encoding == "gzip") GZIPInputStream(c.inputStream) else c.inputStream
            val servResp = istream.readText()

            // The log entry carries the full request payload and response body.
            ServerLog.getInstance().submitLog(RequestLog.create(urlStr, method, data, servResp))

            requestMetrics.complete()
            val apiResponse = ApiResponse(servResp, responseCode)
            callTrace.setResult(CallTrace.Result(apiResponse))
            return apiResponse

        } catch (ex: Throwable) {
            // The greedy regex replaces everything from the first "http" through the last ".com"
            // with a fixed placeholder, hiding the host in this message.
            val info = "HTTP Failing on ${urlStr.replace("http.*\\.com".toRegex(), "http://www.com")} after ${timer.elapsed()}ms on $ex with status $opcode"
            callTrace.setResult(CallTrace.Result(info, false))

            requestMetrics.fail("status:$opcode ex:$ex")
            ServerLog.getInstance().submitLog(RequestLog.create(urlStr, method, data, "$ex/$opcode"))
            // Exceptions keep the status and may gain the error body; other Throwables give a bare
            // exception response with only the message and no status.
            if(ex is Exception) {
                val apiResponse = ApiResponse(ex).withStatusCode(opcode)
                // Runs before finally disconnects, while the error stream can still be read.
                readErrorBody(connection, apiResponse)
                return apiResponse
            } else {
                val apiResponse = ApiResponse(Exception(ex.message))
                return apiResponse
            }
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * If the content encoding cannot be read, the response is left unchanged. Otherwise the error
     * stream text, gunzipped when gzip, becomes the message. Any failure here, including a missing
     * error stream, leaves the message unchanged.
     */
    private fun readErrorBody(connection: HttpsURLConnection?, apiResponse: ApiResponse) {
        val encoding = try {
            connection?.contentEncoding?.lowercaseDefault()
        } catch (e: Exception) {
            return
        }
        try {
            val inputStream = when {
                connection == null -> null
                encoding == "gzip" -> GZIPInputStream(connection.errorStream)
                else -> connection.errorStream
            }
            apiResponse.apply {
                if(inputStream != null) {
                    message = inputStream.readText()
                }
            }
        } catch (e: Exception) {
            // the error body is optional
        }
    }


    /**
     * Keeps the masked URL, a timer, and the last result, which is ("-", null) until setResult is
     * called.
     */
    private class CallTrace(callRaw: String) {
        private val url = callRaw.replace("http.*\\.com".toRegex(), "http://www.somesite.com")
        private val timer = Stopwatch()
        private var result = Result("-", null)

        fun setResult(c: Result) {
            result = c
        }

        data class Result(val message: String, val success: Boolean?) {
            /**
             * A successful response becomes "Success"; any other gives its status and data text,
             * with success copied from isSuccess.
             */
            constructor(retcode: ApiResponse) : this(with(retcode) { if (isSuccess) "Success" else "Status = $statusCode, message = ${retcode.data}" }, retcode.isSuccess)
        }
    }

    /**
     * GET never sends a body.
     */
    fun get(urlStr: String, attributes: Map<String, String>? = null, params: RequestParams? = null): ApiResponse {
        return execute(urlStr, "GET", null, attributes, params)
    }

    /**
     * A null data sends no body, even though the method is POST.
     */
    fun post(urlStr: String, data: String?, attributes: Map<String, String>? = null, params: RequestParams? = null): ApiResponse {
        return execute(urlStr, "POST", data, attributes, params)
    }

    /** Posts [data] to [urlStr] with the default headers and parameters. */
    fun execute(urlStr: String, data: String?): ApiResponse = post(urlStr, data)

    /**
     * The short message is the URI; the full message is a JSON object built by the factory below.
     */
    private class RequestLog private constructor(
        shortMessage: String, fullMessage: String
    ) : BaseLogEvent(shortMessage, fullMessage) {


        companion object RequestLogFactory {
            /**
             * A null payload is recorded as "-None-". On failure, response holds
             * "exception/status" instead of a body.
             */
            fun create(uri: String, method: String, payload: String?, response: String): RequestLog {
                return RequestLog(uri, JsonBuilder()
                        .putString("Uri", uri)
                        .putString("method", method)
                        .putString("payload", payload ?: "-None-")
                        .putString("response", response)
                        .toString()
                )
            }
        }
    }

}
