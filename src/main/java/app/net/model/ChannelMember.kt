/*
 * Gson model of a channel member; userId alone is non-null with no default, so Kotlin callers must
 * always pass it.
 */
package app.net.model

import com.google.gson.annotations.SerializedName

data class ChannelMember(
    @SerializedName("externalId") var externalId: String? = null,
    @SerializedName("userId") var userId: Int,
    @SerializedName("userDisplayName") var userDisplayName: String? = null,
    @SerializedName("pictureUrl") var pictureUrl: String? = null,
    @SerializedName("userName") var userName: String? = null,
)
