/*
 * Gets the Firebase messaging token and reports it to the server's upsert-user endpoint, then asks
 * the server for a test push. send and register launch suspendedSend on a scope shared by every
 * instance. suspendedSend turns the token task's callback into a suspension and falls back to a
 * saved token. It then builds the JSON body and either joins an UpsertAggregator transaction or
 * posts directly through upsertToken under Retry, queuing a background worker when a direct post
 * fails. shutdown cancels that scope's jobs, then deletes the token and the installation in order.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications.firebase

import android.content.Context
import android.net.Uri
import app.concurrency.ManagedScope
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.secure.storage.PreferenceStore
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.UpsertAggregator
import com.calvelia.nfresponder.apis.model.pushnotifications.WakeupCallRepository
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.utils.controlflow.Retry
import com.calvelia.nfresponder.apis.utils.coroutines.resumeSafely
import com.calvelia.nfresponder.apis.utils.jobschedwrapper.UpsertUserWorker
import com.calvelia.nfresponder.apis.utils.sequencers.Sequencer
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FirebaseManager(private val context: Context) {

    /**
     * Read once, when the instance is made, and every check in this instance uses that snapshot,
     * so a later change in IncommunicadoManager's answer only shows up in a new FirebaseManager.
     */
    private val canCommunicate = IncommunicadoManager.isIncommunicado(context)

    companion object {
        // Created lazily and shared by all instances, so the cancelJobs call in shutdown stops
        // sends started by any of them.
        private val scope by lazy { ManagedScope(ManagedScope.newContext("FCMManager")) }

        // Sent as MethodId inside the User object of the upsert body.
        private const val methodId: Int = 8



        // Jobs are cancelled before the sequencer runs so a pending send does not report a token
        // that is about to be deleted; the token is unregistered before the installation is
        // deleted.
        fun shutdown(context: Context) {
            scope.cancelJobs()
            Sequencer("Shutdown", "FCMManager").apply {
                enqueue("Unregistering") { unregisterToken(context) }
                enqueue("Deleting") { deleteInstallation() }
                runPending()
            }
        }

        // Skips the delete when nothing is stored under FCM_TOKEN_KEY, because the default read is
        // a blank string.
        private fun unregisterToken(context: Context) {
            val token = PreferenceStore.getString(context, "FCM_TOKEN_KEY", "")
            if (token.isNotBlank()) {
                FirebaseMessaging.getInstance().deleteToken()
            }
        }

        private fun deleteInstallation() {
            FirebaseInstallations.getInstance().delete()
        }

        // When isIncommunicado is false, this deletes the installation, ignores any exception and
        // sends nothing; otherwise a non-null token is sent through a new instance and a null
        // token does nothing.
        fun register(context: Context, token: String?) {
            if (!IncommunicadoManager.isIncommunicado(context)) {
                try { FirebaseInstallations.getInstance().delete() } catch (e: Exception) { }
                return
            }
            token?.let { currentToken ->
                FirebaseManager(context).send(savedToken = currentToken)
            }
        }
    }

    private fun resumeWithToken(continuation: Continuation<String?>?, task: Task<String>) {
        // A null continuation means the suspension was already resumed, so the result is dropped.
        continuation?.resumeSafely(task.result)
    }

    private fun resumeWithNull(continuation: Continuation<String?>?) {
        continuation?.resumeSafely(null)
    }

    /**
     * Any exception becomes false, and suspendedSend ignores this result anyway.
     */
    private suspend fun requestTestPush(context: Context): Boolean = try {
        scope.execute {
            WakeupCallRepository
                .upsertWakeupCall(null, WakeupCallRepository.createWakeup("PushWorks"), "TestPush")
                .isSuccessful()
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Stores the token with the current time in milliseconds, or clears both keys when
     * communication is not allowed.
     */
    private fun persistToken(token: String) {
        if (canCommunicate) {
            PreferenceStore.putString(context, "FCM_TOKEN_KEY", token)
            PreferenceStore.putLong(context, "FCM_TIMESTAMP_KEY", System.currentTimeMillis())
        } else {
            PreferenceStore.removeKey(context, "FCM_TOKEN_KEY")
            PreferenceStore.removeKey(context, "FCM_TIMESTAMP_KEY")
        }
    }

    /**
     * Returns null, not a failed response, after handing the post to UpsertUserWorker, so the
     * caller counts it as unreported and each further failed try queues another worker.
     */
    private suspend fun upsertToken(token: String, url: Uri, bodyJson: JSONObject): ApiResponse? {
        if (!canCommunicate) {
            return ApiResponse(RuntimeException("CanNotCommunicate"))
        }
        
        val immediateTrial = scope.execute {
            ApiClient().post(url.toString(), bodyJson.toString())
        }
        return if (immediateTrial.isSuccessful()) immediateTrial else {
            UpsertUserWorker.enqueueUpsert(context, url.toString(), bodyJson.toString(), "FB Manager", token)
            null
        }
    }

    /**
     * Fire-and-forget: the Boolean from suspendedSend is discarded.
     */
    fun send(handle: UpsertAggregator.JobHandle? = null, savedToken: String? = null) {
        scope.launch {
            suspendedSend(handle, savedToken)
        }
    }

    suspend fun suspendedSend(transaction: UpsertAggregator.JobHandle? = null, savedToken: String? = null): Boolean {
        if (LifeCycleShell.matchesRegistrar()) {
            return false
        }
        if (!canCommunicate) {
            shutdown(context)
            return false
        }

        // The listener may run after completion more than once, so pending is cleared to guard
        // against a second resume.
        val token: String? = suspendCoroutine { continuation ->
            // Cleared after the first completion so the continuation is resumed only once
            var pending: Continuation<String?>? = continuation
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    resumeWithToken(pending, task)
                } else {
                    resumeWithNull(pending)
                }
                pending = null
            }
        }
        // A freshly fetched token wins, and the saved token is used only when the fetch failed or
        // returned null.
        val finalToken = token ?: savedToken
        if (finalToken.isNullOrBlank()) {
            // The batch waits for every handle, so the others' upsert still goes out without a token.
            transaction?.commit("FCMManager - no token")
            return false
        }
        
        val urlBuilt = ServerUrlBuilder().upsertUserBuilder().build()
        val body = JsonBuilder()
            .putNumber("UpdatePolicy", 1)
            .putBuilder("User", JsonBuilder()
                .putNumber("UserId", ConfigurationStore.getInstance().getUserId())
                .putNumber("MethodId", methodId)
                .putString("FcmToken", finalToken)
            )
            .putNumber("PushPolicy", 3)
            .getJson()

        // Without a transaction this is false, so the direct post below always runs; with one,
        // this waits for the aggregator's success or failure callback, and the token is persisted
        // only on this path.
        val pushEnabled: Boolean = if (transaction == null) false else {
            suspendCoroutine<Boolean> { cont ->
                persistToken(finalToken)
                transaction.addJson(body)
                    .addOnUpsertCallback({ cont.resume(true) }, { cont.resume(false) }) { false }
                    .commit("FCMManager")
            }
        }

        // The direct post is retried only when the aggregator path did not report success.
        val tokenReported = pushEnabled || Retry.withResult {
            val response = upsertToken(finalToken, urlBuilt, body)
            response != null && response.isSuccessful()
        }

        if (!tokenReported) {
            return false
        }
        
        // Test push after success
        delay(1000)
        // The outcome of the test push does not affect the result: once the token is reported,
        // this returns true.
        requestTestPush(context)
        return true
    }
}
