/*
 * Gson model of the user attached to a chat message; every field may be null.
 */
package app.net.model

import com.google.gson.annotations.SerializedName

data class ChatUser(
    @SerializedName("mobileUserId") val mobileUserId: Long? = null,
    @SerializedName("userDisplayName") val userDisplayName: String? = null,
    @SerializedName("userName") val userName: String? = null,
)
