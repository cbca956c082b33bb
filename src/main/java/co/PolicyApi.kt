package co

import com.calvelia.nfresponder.apis.features.policies.model.OrgSettingsDto
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for the organization's location settings. Both {org} segments take the same
 * org id; a null userPolicyId leaves the query parameter out.
 */
interface PolicyApi {

    @GET("Locations/GetOrgLocationSettings/json/{org}/{org}")
    suspend fun getOrgSettings(
        @Header("Authorization") token: String,
        @Path("org") orgId: Long,
        @Query("profileId") userProfileId: String,
        @Query("userPolicyId") userPolicyId: String?,
    ): OrgSettingsDto
}
