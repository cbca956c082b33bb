/*
 * Fetches the organization's location settings for the user's profile and policy ids, parses them
 * into LocationPolicyData and saves them in ConfigurationStore. fetchGpsPolicy returns the fetcher
 * so calls can be chained.
 */
package com.calvelia.nfresponder.apis.model.configuration.fetchers

import android.content.Context
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import urls.appendQueryParams

class LocationPolicyFetcher(private val context : Context)
{
    fun fetchGpsPolicy() : LocationPolicyFetcher{
        val config = ConfigurationStore.getInstance()
        val uriBuilder = ServerUrlBuilder().buildApiPath("Locations/GetOrgLocationSettings/json/#org/#org")
        // A null userPolicyId still sends the parameter, with an empty value.
        val url = uriBuilder.appendQueryParams("profileId=" + config.userDetails.profileId + "&userPolicyId=" + (config.userDetails.userPolicyId ?: "")).toString()

        val resp = ApiClient().get(url)


        // A failed request leaves the saved GPS policy unchanged.
        if (resp.isSuccess()) {


            val jBod = resp.jsonBody()
            config
                .setGpsPolicyData(
                            context, LocationPolicyData().fromJson(jBod), andStore = true)
        }
        return this
    }
}
