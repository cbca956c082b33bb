/*
 * Requests the generic status types for the current user, turns the first entry of the response's
 * Items array into a UserUpdates object with Gson, and saves it in ConfigurationStore.
 * fetchDynamicStatuses returns the fetcher itself so calls can be chained.
 */
package com.calvelia.nfresponder.apis.model.configuration.fetchers

import android.content.Context
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.transport.asHttpRc
import com.calvelia.nfresponder.apis.model.transport.takeIfSuccess

@Deprecated("Use new system")
class DynamicStatusesFetcher(private val context: Context)
{

    fun fetchDynamicStatuses() : DynamicStatusesFetcher{
        val config = ConfigurationStore.getInstance()
        val uriBuilder =
            ServerUrlBuilder()
            .buildApiPath("User/GetStatusesTypes/json/#org/#org")
            .appendQueryParameter("IsGeneric","true")
            .appendQueryParameter("userid", config.userId.toString())

        val url = uriBuilder.build().toString()

        val resp = ApiClient().get(url).asHttpRc().takeIfSuccess()

        // Only a non-null response reaches the store; otherwise the previously saved data stays.
        if (resp!==null) {
            val mainJobj = JsonParser.parseString(resp.data).asJsonObject.getAsJsonArray("Items")
            // An empty Items array yields null, which is still passed to setDynamicStatusesData.
            val meow : UserUpdates? = mainJobj?.firstOrNull()?.let{Gson().fromJson(it,UserUpdates::class.java)}

            ConfigurationStore.getInstance().setDynamicStatusesData(context, meow,true)

        }
        return this
    }
}
