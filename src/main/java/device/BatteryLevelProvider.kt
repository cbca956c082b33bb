package device

import android.content.Context
import android.os.BatteryManager

/**
 * The device's battery charge.
 */
object BatteryLevelProvider {

    /** Charge in percent (0 to 100), or -1 when the system does not report it. */
    @JvmStatic
    fun getBatteryLevel(context: Context): Int {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return -1
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return if (level in 0..100) level else -1
    }
}
