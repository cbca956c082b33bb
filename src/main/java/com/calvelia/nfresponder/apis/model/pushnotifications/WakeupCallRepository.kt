/*
 * Sends wakeup-call requests for the current mobile user through companion functions: createWakeup
 * builds the payload, upsertWakeupCall posts it on the calling thread and returns the response,
 * and deleteWakeupCall or clearWakeupCalls queue a deletion on JobManager and report success
 * through a callback. User and organisation ids are read from ConfigurationStore on each call.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import net.buildUrlWithParams
import time.remainingSecondsUntil
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.transport.HttpRc
import com.calvelia.nfresponder.apis.model.transport.asHttpRc
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.util.Date

/**
 * Singleton for accessing and managing app's wakeup calls to mobile.
 *
 */
class WakeupCallRepository {

    companion object WakeupCallRepositoryCompanion{


        fun createWakeup(message: String): MessagePayload2 = MessagePayload2().withMsg(message)

        /**
         * Posts a scheduled wakeup call to the server.
         *
         * @param toWhen Date to wake the system.
         * @param data payload to wake up with.
         * @param pushHandle external id of the wakeup request, sent only when not empty.
         * @return the server response.
         */
        fun upsertWakeupCall(toWhen: Date?, data: MessagePayload2, pushHandle: String): ApiResponse {

            // A null date is read as time 0, and coerceAtLeast(0) turns any negative remaining
            // count into 0 seconds.
            val delay = remainingSecondsUntil((toWhen?.time ?: 0L)).coerceAtLeast(0)

            val org = ConfigurationStore.instance.userIdAndOrgId()

            // WakeupText holds the payload's JSON serialised to a string, so it is sent as a
            // string value, not a nested object.
            val json = JsonBuilder(
                "MobileUserId" to org.userId,
                "DelayInSeconds" to delay,
                "WakeupText" to data.toJsonBuilder().toString()
            )

            if (pushHandle.isNotEmpty()) {
                json.putString("MobileUsersPushRequestExternalId", pushHandle)
            }

            val c = ApiClient()

            val url = ServerUrlBuilder().buildApiPath("MobileApp/UpsertWakeupCall/json/#org/#org").toString()

            return c.post(url, json.toString())
        }

        /**
         * The JSON is built on the caller's thread, but the request runs later in a JobManager
         * job, which also calls onFinish; a null or empty requestId leaves out the external id.
         */
        fun deleteWakeupCall(requestId : String?, onFinish: (isSuccess: Boolean) -> Unit = { } ) {
            val json = JsonBuilder("MobileUserId" to ConfigurationStore.instance.userId)
            if (requestId != null && requestId.isNotEmpty()){
                json.putAll("MobileUsersPushRequestExternalId" to requestId)
            }
            JobManager.submit {
                sendDeleteRequest(json, onFinish)
            }
        }

        /**
         * Clears server's list of scheduled wakeup calls.
         */
        @Suppress("EmptyCatchBlock")
        fun clearWakeupCalls() {
            // The catch covers only building the request and submitting the job; a failure inside
            // the queued request is not caught here.
            try {
                deleteWakeupCall(null)
            } catch (e: Exception) {
            }
        }

        private fun sendDeleteRequest(json: JsonBuilder, onFinish: (isSuccess: Boolean) -> Unit){
            val c = ApiClient()

            val url = buildUrlWithParams("MobileApp/DeleteWakeupCall/json/#org/#org")

            val rc = c.post(url, json.toString()).asHttpRc()
            // The when covers HttpSuccess and HttpFailure, so onFinish receives true only for
            // HttpSuccess.
            val result = when(rc){
                is HttpRc.HttpSuccess -> {
                    true
                }
                is HttpRc.HttpFailure -> {
                    false
                }
            }
            onFinish.invoke(result)
        }

    }

}
