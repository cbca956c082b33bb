/*
 * Answers runtime permission and power questions for the app by checking individual Android
 * permissions against a context field that a subclass assigns before any check. Each has* helper
 * funnels into hasPermission, and canUseLocation combines the two location checks with the ready
 * flag.
 */
package app.core2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

public class BasePermissions {

    /**
     * Package-private so a subclass can assign it; every check here reads it, so it must be set
     * before the first call.
     */
    Context context;
    private boolean ready = false;

    public boolean hasBackgroundLocation() {
        return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public boolean hasCamera() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    public boolean hasFineLocation() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean hasRecordAudio() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public boolean hasReadPhoneState() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasReadStorage() {
        // From API 33 on, READ_EXTERNAL_STORAGE is not checked at all and storage access is
        // reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean hasPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isBatteryOptimizationIgnored() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Asks PowerManager whether this app's own package is exempt from battery optimizations.
        return powerManager.isIgnoringBatteryOptimizations(context.getApplicationInfo().packageName);
    }

    /**
     * Checks whether location can be used both when app is in background or foreground
     */
    public boolean canUseLocation() {
        // True when background location is granted, or when fine location is granted while ready
        // is false; ready starts false and this class never sets it.
        return (hasFineLocation() && !ready) || hasBackgroundLocation();
    }
}
