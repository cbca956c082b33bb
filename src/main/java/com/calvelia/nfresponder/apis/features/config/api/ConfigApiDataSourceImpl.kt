/*
 * Adapts ConfigApi to ConfigService by filling the authorization header and organization id
 * itself, so callers pass no arguments.
 */
package com.calvelia.nfresponder.apis.features.config.api

import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.network.safeCall
import app.config.ConfigDto
import app.config.ConfigService
import app.net.ApiClient

class ConfigApiDataSourceImpl(private val api: ConfigApi) : ConfigService {
    override suspend fun fetchConfig(): Result<ConfigDto> {
        return safeCall {
            // Both values are read on each call, so stored changes apply to the next fetch.
            api.getConfigurations(
                authorization = ApiClient.defaults.authorizationHeader(),
                org = ConfigurationStore.getInstance().orgId
            )
        }
    }
}
