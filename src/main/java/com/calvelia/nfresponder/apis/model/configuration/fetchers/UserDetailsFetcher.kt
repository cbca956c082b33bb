/*
 * Loads the current user's details from the server, parses the first element of the returned JSON
 * array into UserDetails, saves it in ConfigurationStore and reports the outcome to an optional
 * ResponseListener. refreshUserDetails does this synchronously. deferredRefreshUserDetails
 * schedules it on GlobalScope after a random delay, using a flag shared by all instances so that a
 * burst of calls yields one fetch.
 */
package com.calvelia.nfresponder.apis.model.configuration.fetchers

import android.content.Context
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ResponseListener
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.atomic.AtomicBoolean
import jitter.JitterUtils

class UserDetailsFetcher {

    /** Queries the current user's details; fails early while the app is shutting down. */
    private fun fetchUserDetails(): ApiResponse{
        if (LifeCycleShell.matchesRegistrar()) {
            return ApiResponse(RuntimeException("ShuttingDown"))
        }
        val js = JsonBuilder(Pair("UserId", ConfigurationStore.getInstance().userId))

        val url = ServerUrlBuilder().buildApiPath("/User/QueryUsers/json/#org/#org").toString()

        return ApiClient().execute(url, js.toString())

    }

    private fun parseAndUpdateToConfig(context : Context, response:ApiResponse) : ApiResponse {
        if (response.isSuccess()) {
            try {
                // Only the first user is read; an empty array throws JSONException, which is
                // handled below.
                val mJo = JSONArray(response.data).getJSONObject(0)

                ConfigurationStore.getInstance().setUserDetails(context, UserDetails().fromJson(mJo), andStore = true)

            }catch(e:JSONException){
                // marks the response as failed on an unparsable body
                response.withCode(57005)
            }
        }
        return response
    }

    companion object{
        private const val LOG_TAG = "UserDetailsFetcher"
        /**
         * The flag is held in the companion, so it is shared by every instance.
         */
        private val userDetailsFetchAlreadyPending = AtomicBoolean(false)
    }

    fun deferredRefreshUserDetails(context: Context){
        val appContext = context.applicationContext
        // Only the caller that flips the flag schedules a fetch; later calls return at once until
        // it clears.
        if (userDetailsFetchAlreadyPending.compareAndSet(false,true)){
            // new fetch only queued
            GlobalScope.launch{
                // sleep up to 2 seconds
                delay((JitterUtils.randomBetween(0.7, 2.0) * 1000).toLong())
                // The flag is cleared before the fetch starts, so a call arriving during the
                // network request queues another refresh.
                userDetailsFetchAlreadyPending.set(false)
                refreshUserDetails(appContext)
            }
        }
    }

    fun refreshUserDetails(context : Context) : Boolean{
        // The fetch runs only when isIncommunicado returns true; otherwise false is returned and
        // no callback fires.
        if (!IncommunicadoManager.isIncommunicado(context))
            return false

        return parseAndUpdateToConfig(context, fetchUserDetails())
            .also {
                // The same success check picks the callback and sets the returned Boolean; without
                // a listener, only the Boolean reports the outcome.
                when (it.isSuccess()) {
                    true -> transactionCallbacks?.onSuccess(it)
                    false ->transactionCallbacks?.onFinalError(it)
                }
            }.isSuccess()
    }



    private var transactionCallbacks : ResponseListener? = null

    fun setTransactionCallbacks(callbackInstance : ResponseListener) : UserDetailsFetcher {
        transactionCallbacks = callbackInstance
        return this
    }


}
