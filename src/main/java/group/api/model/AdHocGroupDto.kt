package group.api.model

import com.google.gson.annotations.SerializedName

/**
 * A group as the V2 PTT groups endpoints return it after a create or an update.
 */
data class AdHocGroupDto(
    @SerializedName("id") val id: Int,
    @SerializedName("externalId") val externalId: String?,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
)
