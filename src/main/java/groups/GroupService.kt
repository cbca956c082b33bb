/*
 * Suspending contract for ad hoc groups: create them, look them up by user, add members, delete
 * them and search them. Nullable returns and Result leave failure reporting to each
 * implementation.
 */
package groups

import group.api.model.AdHocGroupDto
import group.api.model.UserSearchResult

interface GroupService {

    suspend fun createGroup(
        groupType: String,
        entityId: Long,
        groupName: String,
        userIds: Set<Long>
    ): AdHocGroupDto?

    suspend fun getUserGroups(userId: Long): AdHocGroupDto?

    suspend fun addUsersToGroup(
        groupTitle: String,
        userIds: List<Long>
    ): AdHocGroupDto?

    suspend fun deleteGroup(
        groupType: String,
        entityId: Long
    ): Result<Unit>

    suspend fun searchGroups(
        searchText: String
    ): List<UserSearchResult>
}
