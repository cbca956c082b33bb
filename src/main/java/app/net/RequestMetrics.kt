package app.net

import android.os.SystemClock
import logging.Logger

/**
 * Times one HTTP request from [start] to [complete] or [fail] and logs the outcome with the
 * request size. The URL's host part is masked in the log.
 */
class RequestMetrics private constructor(
    private val url: String,
    private val requestBytes: Int,
) {
    private val startedAt = SystemClock.elapsedRealtime()

    private fun elapsed(): Long = SystemClock.elapsedRealtime() - startedAt

    fun complete() {
        log.debug("OK ${maskedUrl()} in ${elapsed()} ms, $requestBytes bytes sent")
    }

    fun fail(reason: String) {
        log.warn("FAILED ${maskedUrl()} after ${elapsed()} ms, $requestBytes bytes sent: $reason")
    }

    private fun maskedUrl(): String = url.replace("http.*\\.com".toRegex(), "http://www.somesite.com")

    companion object {
        private val log = Logger.tag("RequestMetrics")

        fun start(url: String, requestBytes: Int): RequestMetrics = RequestMetrics(url, requestBytes)
    }
}
