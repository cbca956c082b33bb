/*
 * Receives Firebase Cloud Messaging data messages, acknowledges those that carry a pushAckId, and
 * turns the payload into a system notification. onMessageReceived sends the acknowledgement first
 * and drops operation "170" messages while the panic model reports SOS. processRemoteMessage then
 * classifies the payload as legacy or new and parses it: PNData2 and bundle payloads go straight
 * to NotificationController. A PNData is completed from ConfigurationStore, kept only for the
 * current org and user, and checked against HandledPidManager before display. Token refreshes go
 * to the injected FirebaseRepo unless LifeCycleShell reports a registrar match.
 */
package com.calvelia.nfresponder.apis.firebase

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.pushnotifications.BundlePushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.HandledPidManager
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData2
import com.calvelia.nfresponder.apis.model.pushnotifications.PushNotificationParser
import com.calvelia.nfresponder.apis.model.pushnotifications.PushSupport
import com.calvelia.nfresponder.apis.service.notification.NotificationController
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import logging.Logger
import app.net.ApiClient
import app.net.ServerUrlBuilder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import firebase.userupdates.FirebaseRepo
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import app.secure.storage.PrefsStore
import app.time2.TimeUtil

class AppFirebaseMessagingService : FirebaseMessagingService(), KoinComponent {

    companion object {}

    private var messageInProgress: AtomicBoolean = AtomicBoolean(false)


    /**
     * Built on the first acknowledgement, so Retrofit is never set up for messages that carry no
     * pushAckId.
     */
    private val ackService by lazy { createAckService() }


    @Deprecated("")
    private fun resolvePushSupport(message: Map<String, String>): PushSupport =
        when {
            // Either legacy key is enough: a map holding only "oid" gives PUSH_LEGACY, and any map
            // with neither key gives PUSH_NEW.
            message.containsKey("payload_v1") -> PushSupport.PUSH_LEGACY
            message.containsKey("oid") -> PushSupport.PUSH_LEGACY
            else -> PushSupport.PUSH_NEW
        }

    private fun handleAcknowledge(dataPayload: Map<String, String>) {
        // Fire and forget. Without pushAckId nothing is sent, and the IO coroutine returns at
        // once, so message handling never waits for the network.
        dataPayload["pushAckId"]?.let {pushAckId ->
            GlobalScope.launch(Dispatchers.IO) {
                // Any exception from the request is caught and discarded, so a failed
                // acknowledgement cannot crash the service.
                runCatching {
                    ackService.acknowledge(
                        ApiClient.authorization(),
                        ConfigurationStore.getInstance().getOrgId(),
                        AckPayloadRequest(ackId = pushAckId)
                    )
                }
            }
        }
    }

    /**
     * Affiche la notification système via NotificationController.
     */
    private fun handleNotification(dataPayload: Bundle) {
        // Launched on GlobalScope with the default dispatcher, so the caller returns before the
        // notification is shown.
        GlobalScope.launch {
            val notificationController = NotificationController()
            notificationController.execute(this@AppFirebaseMessagingService, dataPayload)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Runs before the stale check, so even suppressed messages are acknowledged.
        handleAcknowledge(dataPayload = remoteMessage.data)

        Logger.info("Notification received: ${remoteMessage.data}")
        // Ignore operation "170" notifications while an SOS alert is active
        val isStaleNotification = remoteMessage.data.containsKey("operationId") and
                (remoteMessage.data.get("operationId")?.equals("170")
                    ?: false)
        val retrieveAlert = PanicModel.getOrCreate(this)
        // Dropped only when operationId is exactly "170" and the model exists and is in SOS. A
        // null model lets the message through. The non-short-circuit and evaluates both sides.
        if (isStaleNotification and (retrieveAlert?.isInSos() == true)) {
            return
        }

        this@AppFirebaseMessagingService.processRemoteMessage(remoteMessage)
    }

    private fun handleEventMessage(remoteMessage: RemoteMessage) {
    }

    private fun processRemoteMessage(remoteMessage: RemoteMessage) {
        messageInProgress.set(true)
        val dataPayload = remoteMessage.data

        val pushSupport = resolvePushSupport(message = dataPayload)
        logMessage(remoteMessage, pushSupport)

        val keys = remoteMessage.data.keys

        // A payload with both "event" and "data" keys skips parsing and notification entirely.
        if (keys.contains("event") && keys.contains("data")) {
            handleEventMessage(remoteMessage)
            return
        }

        val payload = remoteMessage.data

        val newPush = PushNotificationParser(pushSupport).parseMessage(remoteMessage)

        if (newPush is PNData2) {
            // process notifications here
            handleNotification(newPush.toBundle())
            return
        }

        if (newPush is BundlePushPayload) {
            // handle push bundle from bundle
            handleNotification(newPush.bundle)
            return
        }

        val pushNotification = when (newPush) {
            is PNData -> {
                // complete missing info on push
                with(newPush) {
                    // Only a tagged PNData is completed: userId and orgId are overwritten from
                    // configuration, and a pid of 0 or less is replaced by the current time in
                    // milliseconds, so pid 0 becomes now.
                    if (this.hasTagNumber()) {
                        userId = ConfigurationStore.getInstance().getUserId()
                        orgId = ConfigurationStore.getInstance().getOrgId()
                        pid = this.pid.takeIf { pid -> pid > 0L } ?: TimeUtil.systemNowMillis()
                    }
                }

                // An untagged PNData falls back to parsing "SNAP", then "message". If neither key
                // is present, or parsing yields null, an empty PNData(pushSupport) is used.
                newPush.takeIf { pnData -> pnData.hasTagNumber() }
                    // try with other way about message
                    ?: (payload["SNAP"] ?: payload["message"])
                        ?.let(
                            PushNotificationParser(pushSupport)::parsePayload
                        )
            }

            else -> PNData(pushSupport)
        } ?: PNData(pushSupport)

        // Runs before the org and user check, so the id is stored even for messages addressed to
        // someone else.
        storeLastOriginId(pushNotification)

        with(ConfigurationStore.getInstance()) {
            // Both orgId and userId must equal the configured values, otherwise nothing is
            // displayed.
            if (pushNotification.orgId == getOrgId()
                && pushNotification.userId == getUserId()) {
                // Get pid/testId depuis pushNotification
                var (pid, testId) = pushNotification.pid to pushNotification.testId

                // pid takes precedence: with pid 5 and testId 7, only tryHandle(5) is consulted.
                // When both are 0 or less the notification is always shown. A false result ends
                // processing without a notification.
                val processnotif: Boolean = when {
                    pid > 0L -> HandledPidManager.instance.tryHandle(pid)
                    testId > 0L -> HandledPidManager.instance.tryHandleTest(testId)
                    else -> true
                }

                if (!processnotif) { return }

                handleNotification(pushNotification.toBundle())
            }
        }
    }

    private fun logMessage(remoteMessage: RemoteMessage, pushSupport: PushSupport) {
        with(StringBuilder()) {
            val graph = pushSupport

            append("Push[$graph]]:")
            remoteMessage.data.forEach {
                append("\n${it.key} -> ${it.value}")
            }
        }
    }

    private fun storeLastOriginId(pushNotification: PNData) {
        // Values of -1 or less are not stored. Otherwise the id is saved as a decimal string, so
        // 42 becomes "42".
        if (pushNotification.slaIncidentId > -1L) {
            PrefsStore(this).put(
                    "last_origin_id_key", "${pushNotification.slaIncidentId}"
            )
        }
    }

    override fun onNewToken(newToken: String) {
        // When a registrar match is reported, the token is neither passed to super nor uploaded.
        if (LifeCycleShell.matchesRegistrar()) return

        super.onNewToken(newToken)

        pushRepository.updateFcmToken(
            newToken
        )
    }

    /**
     * Koin resolves the repository on first access, so declaring it after onNewToken is harmless.
     */
    private val pushRepository: FirebaseRepo by inject()

    private fun createAckService(): AckService {
        // The base URL is read once, when the lazy client is first built, and kept for the life of
        // this service instance.
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .baseUrl(
                ServerUrlBuilder()
                    .baseUrl
            )
            .build()
            .create(AckService::class.java)
    }

    interface AckService {
        /**
         * Both {org} segments take the same org argument, and the body serializes as an object
         * with an "AckId" field. Because it returns Response<Unit>, HTTP error statuses come back
         * as a response instead of being thrown.
         */
        @POST("Ack/Set/json/{org}/{org}")
        suspend fun acknowledge(
            @Header("Authorization") authorization: String,
            @Path("org") org: Long,
            @Body ackPayloadRequest: AckPayloadRequest,
        ): Response<Unit>
    }

    data class AckPayloadRequest(
        @SerializedName("AckId") val ackId: String,
    )
}
