package co

import com.calvelia.nfresponder.apis.features.policies.model.OrgSettingsDto

/**
 * Reads the organization's location policy settings from the server.
 */
interface ApiDataSource {
    suspend fun getOrgPolicy(): Result<OrgSettingsDto>
}
