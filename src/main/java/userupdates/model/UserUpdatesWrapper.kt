/*
 * Gson model mapping an Items array to a list of UserUpdates, left null when absent.
 */
package userupdates.model

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates

data class UserUpdatesWrapper(
    @SerializedName("Items") val items: List<UserUpdates>? = null
)
