/*
 * Fetches the organization's policy settings from PolicyApi, with safeCall wrapping the request
 * into a Result.
 */
package com.calvelia.nfresponder.apis.features.policies.api

import app.net.ApiClient
import co.ApiDataSource
import co.PolicyApi
import com.calvelia.nfresponder.apis.features.policies.model.OrgSettingsDto
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.network.safeCall

class PolicyApiDataSourceImpl(
    private val api: PolicyApi,
) : ApiDataSource {

    override suspend fun getOrgPolicy(): Result<OrgSettingsDto> = safeCall {
        // The token, org id and profile id are read from global singletons at call time. The last
        // argument is passed as null.
        api.getOrgSettings(
            token = ApiClient.defaults.token(),
            orgId = ConfigurationStore.instance.orgId,
            userProfileId = ConfigurationStore.instance.userDetails.profileId.toString(),
            null
        )
    }
}
