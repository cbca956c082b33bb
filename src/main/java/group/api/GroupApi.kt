package group.api

import app.net.ApiClient
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import group.api.model.AdHocGroupDto
import group.api.model.CreateGroupRequest
import group.api.model.CreateOneOnOneGroupRequest
import group.api.model.UpdateGroupRequest
import group.api.model.UserSearchResult
import kotlin.Unit
import r80.a_2
import r80.b_2
import r80.f_2
import r80.i_2
import r80.n_2
import r80.o_2
import r80.s_2
import r80.t_2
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
    @f_2("organization/{org}/V2/PTT/Users/Search?removeMe=true&MaxResults=30")
    suspend fun searchUserAutoComplete(
        @i_2("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @s_2("org") org: Long = ConfigurationStore.getInstance().orgId,
        @t_2("SearchText") searchText: String
    ): List<UserSearchResult>

    /**
     * Update an existing group.
     * @return Updated group details
     */
    @n_2("organization/{org}/V2/PTT/Groups/{groupType}/{EntityId}")
    suspend fun updateGroup(
        @i_2("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @s_2("org") org: Long = ConfigurationStore.getInstance().orgId,
        @s_2("groupType") groupType: String,
        @s_2("EntityId") entityId: String,
        @a_2 request: UpdateGroupRequest
    ): AdHocGroupDto

    /**
     * Delete a group.
     * @return Unit (success)
     */
    @b_2("organization/{org}/V2/PTT/Groups/{groupType}/{EntityId}")
    suspend fun deleteGroup(
        @i_2("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @s_2("org") org: Long = ConfigurationStore.getInstance().orgId,
        @s_2("groupType") groupType: String,
        @s_2("EntityId") entityId: Long
    ): Response<Unit>

    /**
     * Create a 1:1 group with a specific user.
     * @return Created group details
     */
    @o_2("organization/{org}/V2/PTT/Groups/AdhocOneOnOne")
    suspend fun createOneOnOneGroup(
        @i_2("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @s_2("org") org: Long = ConfigurationStore.getInstance().orgId,
        @a_2 request: CreateOneOnOneGroupRequest
    ): AdHocGroupDto

    /**
     * Create a new group.
     * @return Created group details
     */
    @o_2("organization/{org}/V2/PTT/Groups/Adhoc")
    suspend fun createGroup(
        @i_2("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @s_2("org") org: Long = ConfigurationStore.getInstance().orgId,
        @a_2 request: CreateGroupRequest
    ): AdHocGroupDto
}
