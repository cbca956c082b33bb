/*
 * Holds the mutable isGranted and isRelational flags stored for one permission, both false by
 * default.
 */
package app.permissions2

import com.google.gson.annotations.SerializedName

data class PermissionState(

    @SerializedName("isGranted")
    var isGranted: Boolean = false,

    @SerializedName("isRelational")
    var isRelational: Boolean = false
)
