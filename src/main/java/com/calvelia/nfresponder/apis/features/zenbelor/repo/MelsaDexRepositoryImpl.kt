package com.calvelia.nfresponder.apis.features.zenbelor.repo

import group.api.GroupApi
import group.api.model.AdHocGroupDto
import group.api.model.CreateGroupRequest
import group.api.model.CreateOneOnOneGroupRequest
import group.api.model.UpdateGroupRequest
import group.api.model.UserSearchResult
import groups.GroupService
import com.calvelia.nfresponder.apis.utils.network.safeCall
import retrofit2.HttpException

/**
 * Implements GroupService on top of GroupApi, wrapping every request in safeCall and turning the
 * outcome into null, an empty list or a Result, so callers never see thrown errors.
 */
class MelsaDexRepositoryImpl(
    private val service: GroupApi,
) : GroupService {

    /**
     * Sends an update of name and members to the group addressed by the type id and groupId as a
     * string.
     */
    override suspend fun createGroup(id: String, groupId: Long, name: String, members: Set<Long>): AdHocGroupDto? =
        safeCall {
            service.updateGroup(
                groupType = id,
                entityId = groupId.toString(),
                request = UpdateGroupRequest(name = name, members = members)
            )
        }.getOrNull()

    /**
     * Creates a one-on-one group whose only listed user is userId.
     */
    override suspend fun getUserGroups(userId: Long): AdHocGroupDto? =
        safeCall { service.createOneOnOneGroup(request = CreateOneOnOneGroupRequest(listOf(userId))) }
            .getOrNull()

    /**
     * Creates a new group with this name and these userIds.
     */
    override suspend fun addUsersToGroup(name: String, userIds: List<Long>): AdHocGroupDto? =
        safeCall { service.createGroup(request = CreateGroupRequest(name, userIds)) }
            .getOrNull()

    /**
     * A non-successful response is thrown as an HttpException so that safeCall returns it as a
     * failed Result.
     */
    override suspend fun deleteGroup(id: String, groupId: Long): Result<Unit> =
        safeCall { service.deleteGroup(groupType = id, entityId = groupId).let { if (!it.isSuccessful) throw HttpException(it) } }

    /**
     * A failed call gives an empty list, the same as a search with no matches.
     */
    override suspend fun searchGroups(query: String): List<UserSearchResult> =
        safeCall { service.searchUserAutoComplete(searchText = query) }
            .getOrNull() ?: emptyList()
}
