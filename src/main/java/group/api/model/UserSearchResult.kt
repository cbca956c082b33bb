package group.api.model

import com.google.gson.annotations.SerializedName

/**
 * One user found by the PTT user search.
 */
data class UserSearchResult(
    @SerializedName("id") val id: Int,
    @SerializedName("displayName") val displayName: String = "",
)
