package app.helpers;

import android.os.Build;

/**
 * Names of the hardware the app runs on, used for device-specific key and audio handling.
 */
public final class DeviceInfo {
    /** The model name, e.g. "TELOX_TE320". */
    public static final String model = Build.MODEL;

    /** Manufacturer and model, e.g. "qualcomm toronto_sd7". */
    public static final String DEVICE_NAME = Build.MANUFACTURER + " " + Build.MODEL;

    private DeviceInfo() {
    }
}
