/*
 * Platform name and build version, serialised under capitalised Gson keys.
 */
package firebase.userupdates

import com.google.gson.annotations.SerializedName

data class OS(
    @SerializedName("Platform") val platform: String,
    @SerializedName("Build") val build: String
)
