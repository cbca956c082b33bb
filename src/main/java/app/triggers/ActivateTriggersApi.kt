/*
 * Declares the Retrofit POST that activates user-policy triggers for an organization. The
 * organization ID fills both {org} path segments and the parsed ActivateTriggersResponse is
 * returned.
 */
package app.triggers

import com.calvelia.nfresponder.apis.features.triggers.model.ActivateTriggersResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import trigger.ActivateTriggersRequest

/**
 * Retrofit interface for `POST UserPolicies/ActivateTriggers/json/{org}/{org}`.
 */
internal interface ActivateTriggersApi {

    @POST("UserPolicies/ActivateTriggers/json/{org}/{org}")
    suspend fun activateTriggers(
        @Header("Authorization") authorization: String,
        @Path("org") organizationId: Long,
        @Body request: ActivateTriggersRequest
    ): ActivateTriggersResponse
}
