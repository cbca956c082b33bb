package group.api.model

import com.google.gson.annotations.SerializedName

data class CreateGroupRequest(
    @SerializedName("name") val name: String,
    @SerializedName("members") val members: List<Long>,
)
