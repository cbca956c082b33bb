/*
 * Reports whether the app currently holds location permissions, checked through ContextCompat
 * against the granted state.
 */
package app.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionChecks {

    fun hasBackgroundLocation(context: Context): Boolean {
        // Background access is checked on its own, with the permission name passed as this.
        with(Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
            return ContextCompat.checkSelfPermission(
                context,
                this) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasLocation(context: Context): Boolean {
        // Returns true only when fine and coarse location are both granted, and either one missing
        // gives false.
        return (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
    }
}
