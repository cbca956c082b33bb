package group.api.model

import com.google.gson.annotations.SerializedName

/**
 * The members list holds the single other user of the 1:1 group.
 */
data class CreateOneOnOneGroupRequest(
    @SerializedName("members") val members: List<Long>,
)
