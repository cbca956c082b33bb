/*
 * Maps user search results and channel members to UserUiModel rows. Each row gets a trimmed
 * display name and at most two uppercase initials. The query is passed through unchanged as the
 * part to highlight.
 */
package app.melsadex

import zenbelor.ui.components.UserUiModel
import app.net.model.ChannelMember
import group.api.model.UserSearchResult

class SearchResultMapper {
    fun mapUser(
        user: UserSearchResult,
        query: String
    ): UserUiModel {

        // Whitespace-only names fall back to "? ?", which gives the initials "??".
        val displayName = user.displayName
            .takeIf { it.isNotBlank() }
            ?: "? ?"

        val normalizedName = displayName.trim()
        // Dropping blank pieces copes with repeated spaces. For example, "ada  lovelace" gives
        // "AL", and "Mary Ann Lee" gives "MAL", which is cut to "MA".
        val initials = normalizedName
            .split(" ")                // only real spaces
            .filter { it.isNotBlank() }
            .joinToString("") {
                it.first().uppercaseChar().toString()
            }
            .take(2)

        return UserUiModel(
            id = user.id.toLong(),
            name = normalizedName,
            initials = initials,
            highlightedPart = query
        )
    }

    fun mapMember(
        member: ChannelMember,
        query: String
    ): UserUiModel {

        // A non-null but blank userDisplayName is still chosen over userName, and after trimming
        // it becomes "? ?". The trim runs before the blank check, so the stored name never has
        // outer spaces.
        val displayName = (member.userDisplayName ?: member.userName ?: "")
            .trim()
            .ifBlank { "? ?" }

        val initials = displayName
            .split(" ")
            .filter { it.isNotBlank() }
            .joinToString("") { it.first().uppercaseChar().toString() }
            .take(2)

        // Unlike mapUser, this also copies externalId and pictureUrl from the member.
        return UserUiModel(
            id = member.userId.toLong(),
            externalId = member.externalId,
            name = displayName,
            initials = initials,
            pictureUrl = member.pictureUrl,
            highlightedPart = query
        )
    }

}
