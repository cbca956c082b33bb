package group.api.model

import com.google.gson.annotations.SerializedName

/**
 * Carries the full member set, not only the change.
 */
data class UpdateGroupRequest(
    @SerializedName("name") val name: String,
    @SerializedName("members") val members: Set<Long>,
)
