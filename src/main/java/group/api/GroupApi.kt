package group.api

import app.net.ApiClient
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import group.api.model.AdHocGroupDto
import group.api.model.CreateGroupRequest
import group.api.model.CreateOneOnOneGroupRequest
import group.api.model.UpdateGroupRequest
import group.api.model.UserSearchResult
import kotlin.Unit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.Response

/**
 * Groups API client.
 *
 * Manages group operations including create group, create 1:1 group,
 * update group, and delete group.
 */
interface GroupApi {

    /**
     * Search users by text.
     * @return List of users matching the search text
     */
    @GET("organization/{org}/V2/PTT/Users/Search?removeMe=true&MaxResults=30")
    suspend fun searchUserAutoComplete(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Query("SearchText") searchText: String
    ): List<UserSearchResult>

    /**
     * Update an existing group.
     * @return Updated group details
     */
    @PATCH("organization/{org}/V2/PTT/Groups/{groupType}/{EntityId}")
    suspend fun updateGroup(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Path("groupType") groupType: String,
        @Path("EntityId") entityId: String,
        @Body request: UpdateGroupRequest
    ): AdHocGroupDto

    /**
     * Delete a group.
     * @return Unit (success)
     */
    @DELETE("organization/{org}/V2/PTT/Groups/{groupType}/{EntityId}")
    suspend fun deleteGroup(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Path("groupType") groupType: String,
        @Path("EntityId") entityId: Long
    ): Response<Unit>

    /**
     * Create a 1:1 group with a specific user.
     * @return Created group details
     */
    @POST("organization/{org}/V2/PTT/Groups/AdhocOneOnOne")
    suspend fun createOneOnOneGroup(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Body request: CreateOneOnOneGroupRequest
    ): AdHocGroupDto

    /**
     * Create a new group.
     * @return Created group details
     */
    @POST("organization/{org}/V2/PTT/Groups/Adhoc")
    suspend fun createGroup(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Body request: CreateGroupRequest
    ): AdHocGroupDto
}
