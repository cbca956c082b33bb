/*
 * Builds a Gson payload that nests the user object under "User" next to a fixed "UpdatePolicy" of
 * 1. The user part turns its two permission inputs into a Bluetooth flag and the location
 * permission's integer value.
 */
package app.permissions2

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.permissions.model.MobilePermission

// User permission state, serialized with Gson
data class PermissionsData (
        @SerializedName("User")
        private val user: User2
) {
    @SerializedName("UpdatePolicy") private val updatePolicy: Int = 1

    class User2 (
            private val userId: Long,
            mobileUserBtPermission: MobilePermission,
            mobileUserLocationPermission: MobilePermission
    ){
        @SerializedName("IsBtEnabled")
        private val btEnabled: Boolean = (mobileUserBtPermission != MobilePermission.Off)
        @SerializedName("MobileUserLocationPermission")
        private val locationPermission: Int = mobileUserLocationPermission.value
    }
}
