/*
 * Describes one permission by name, how strongly it is needed, and whether to always show a
 * rationale, serialized under the key isAlwaysRational.
 */
package app.permissions2

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.permissions.model.PermissionStatus

data class PermissionDef(

    @SerializedName("permission")
    val permission: String,

    @SerializedName("status")
    val status: PermissionStatus,

    @SerializedName("isAlwaysRational")
    val isAlwaysRationale: Boolean = false
)
