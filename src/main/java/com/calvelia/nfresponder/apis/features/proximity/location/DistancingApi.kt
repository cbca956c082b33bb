/*
 * Sends a request that assigns a social-distancing policy to the current user and suspends until
 * the result is known. upsertNewPolicy builds the request JSON and queues it on an
 * UpsertAggregator handle inside JMCoroutines.withBlocking. It then awaits a CompletableDeferred,
 * which JobCallbacks completes from the aggregator's final error or success callback.
 */
package com.calvelia.nfresponder.apis.features.proximity.location

import app.json2.JsonBuilder
import app.net.ApiResponse
import app.net.ResponseListener
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.UpsertAggregator
import com.calvelia.nfresponder.apis.model.transport.HttpRc
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object DistancingApi : KoinComponent {
    private val updatesRepo: UserUpdateRepo by inject()

    private class JobCallbacks(private val deferred: CompletableDeferred<HttpRc>) : ResponseListener {

        override fun onSingleError(error: ApiResponse): Boolean {
            return false
        }

        override fun onFinalError(error: ApiResponse) {
            // A missing exception is replaced by UnknownError, so every failure result holds a
            // throwable along with the status code.
            deferred.complete(HttpRc.HttpFailure(error.exception ?: HttpRc.UnknownError(), error.statusCode))
        }

        override fun onSuccess(retcode: ApiResponse) {
            deferred.complete(HttpRc.HttpSuccess(retcode.body ?: "", retcode.statusCode))
        }

    }

    /**
     * If getOneHandle returns null, nothing is queued and no callbacks are attached, so this code
     * never completes the deferred passed in.
     */
    private fun submitPolicyJob(json: JSONObject, deferred: CompletableDeferred<HttpRc>) =
        UpsertAggregator.getOneHandle()?.addJson(json)
                    ?.addCallbacks(JobCallbacks(deferred))
                    ?.commit("SocialDistancingPolicy")

    suspend fun upsertNewPolicy(policyId : String) : HttpRc {
        val deferred = CompletableDeferred<HttpRc>()
        // Produces {"UpdatePolicy":"1","User":{"UserPolicyId":<policyId>,"UserId":<current user
        // id>}}.
        val params = JsonBuilder(Pair("UpdatePolicy", "1"),
                Pair("User", JsonBuilder(Pair("UserPolicyId", policyId),
                        Pair("UserId", ConfigurationStore.instance.userId))))
                .json

        JMCoroutines.withBlocking {
            submitPolicyJob(params, deferred)
        }

        return deferred.await()
    }

}
