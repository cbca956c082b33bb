/*
 * Describes a group change: the acting user, the new name, icon and info, and the users who joined
 * or left.
 */
package group.events

/**
 * The joined and left lists are non-null, unlike every other field.
 */
data class GroupUpdatedEvent(
    val organizationId: Long?,
    val messageId: String?,
    val time: String?,
    val entityType: String?,
    val entityId: String?,
    val groupName: String?,
    val groupExternalId: String?,
    val actingUser: GroupUpdatedUser?,
    val name: String?,
    val icon: String?,
    val info: String?,
    val joinedUsers: List<GroupUpdatedUser>,
    val leftUsers: List<GroupUpdatedUser>,
)
