package zenbelor.ui.components

/**
 * Represents a user as displayed in the UI, particularly in search results.
 *
 * @property name The user's full display name.
 * @property initials The user's initials used for the profile picture placeholder.
 * @property highlightedPart The portion of the name that should be visually highlighted
 * to indicate a match (e.g., part containing user query).
 * @property id Internal unique ID of the user.
 * @property isCurrentUser Flag marking the user as the currently logged-in user.
 * @property externalId External ID of the user (optional).
 * @property pictureUrl URL of the user's profile picture (nullable if not available).
 */
data class UserUiModel(
    val name: String,
    val initials: String,
    val highlightedPart: String,
    val id: Long,
    val isCurrentUser: Boolean = false,
    val externalId: String? = null,
    val pictureUrl: String? = null
)
