/*
 * Process-wide singleton that sends log events to a remote GELF endpoint as JSON over HTTP POST.
 * submitLog queues an event and hands a drain task to a cached thread pool. Each task polls the
 * shared deque until it is empty, so several tasks may drain at once, and each event is sent by
 * whichever task polls it first. Send failures are swallowed, and events are not retried.
 */
package com.calvelia.nfresponder.apis.utils.logcat

import org.json.JSONException
import org.json.JSONObject
import logging.BaseLogEvent
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque

class ServerLog private constructor() {

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    private enum class State {
        UNDETERMINED, ACTIVATED, DEACTIVATED
    }

    /**
     * When DEACTIVATED, submitLog drops events before queueing them, and any other state lets them
     * through.
     */
    private var state: State = State.UNDETERMINED

    private val queue = LinkedBlockingDeque<BaseLogEvent>()

    companion object {
        private val INSTANCE: ServerLog = ServerLog()

        @JvmStatic
        fun getInstance(): ServerLog {
            return INSTANCE
        }
    }

    @Synchronized
    private fun pollDescriptor(): BaseLogEvent? {
        return queue.poll()
    }

    @Synchronized
    private fun enqueue(descriptor: BaseLogEvent) {
        queue.offer(descriptor)
    }

    /**
     * Returns true only for a 2xx response. Any exception, including a timeout after 3000 ms on
     * connect or read, yields false, and the connection is always disconnected.
     */
    fun sendJson(urlStr: String, data: JSONObject): Boolean {
        var success = false
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection!!.connectTimeout = 3000
            urlConnection!!.readTimeout = 3000
            urlConnection!!.requestMethod = "POST"
            urlConnection!!.doInput = true
            urlConnection!!.doOutput = true

            // Send post request
            val os: OutputStream = urlConnection!!.outputStream
            val writer = BufferedWriter(
                OutputStreamWriter(os, "UTF-8"))
            writer.write(data.toString())
            writer.close()
            val responseCode = urlConnection!!.responseCode
            if (200 <= responseCode && responseCode < 300) {
                success = true
            }
        } catch (e: Exception) {
            // nothing to do
        } finally {
            urlConnection?.disconnect()
        }
        return success
    }

    @Synchronized
    fun submitLog(descriptor: BaseLogEvent) {
        if (state === State.DEACTIVATED) {
            return
        }
        enqueue(descriptor)
        executor.submit(Runnable {
            // Polling and offering are synchronized on the instance, the same lock that submitLog
            // holds.
            var currentDescriptor = pollDescriptor()
            while (currentDescriptor != null) {
                val json = JSONObject()
                try {
                    // If a put throws, the fields added before it are still sent.
                    json
                        .put("short_message", currentDescriptor.shortMessage)
                        .put("full_message", currentDescriptor.fullMessage)
                        .put("host", currentDescriptor.host)
                        .put("facility", "test")
                        .put("message_type", "log")
                        .put(
                            "_time_stamp",
                            Date(currentDescriptor.timestamp)
                        )
                } catch (jsonException: JSONException) {
                }
                // The result of sendJson is ignored, so a failed event is not requeued and the
                // loop moves on to the next.
                sendJson("https://log.vendor.example:12203/gelf", json)
                currentDescriptor = pollDescriptor()
            }
        })
    }
}
