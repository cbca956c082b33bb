/*
 * Holds the nullable identity and display fields of one user in a group update.
 */
package group.events

data class GroupUpdatedUser(
    val mobileUserId: Long?,
    val userDisplayName: String?,
    val userName: String?,
    val externalUserId: String?,
    val pictureUrl: String?,
)
