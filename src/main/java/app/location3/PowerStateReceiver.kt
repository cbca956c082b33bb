package app.location3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

import logging.Logger
import com.calvelia.nfresponder.apis.model.location.AlarmWatchDog

class PowerStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            // do nothing, this might be an empty intent
            return
        }

        // The context is needed for the power service and the watchdog calls, so a missing one is
        // logged and dropped.
        if (context == null) {
            Logger.error("Received intent with null context")
            return
        }
        // Get the action associated with the intent
        val action = intent.action

        // Retrieve PowerManager system service
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        when (action) {
            // Check if the device is in Doze mode
            PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                // Alarm updates run only while the device is in Doze or Battery Saver. Leaving
                // either mode stops them, even if the other mode is still on.
                if (powerManager.isDeviceIdleMode) {
                    Logger.info("Device is in Doze mode")
                    AlarmWatchDog.startAlarmUpdates(context)
                } else {
                    Logger.info("Device is out of Doze mode")
                    AlarmWatchDog.stopAlarmUpdates(context)
                }
            }
            // Check if the device has entered or exited Power Save mode (Battery Saver)
            PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
                if (powerManager.isPowerSaveMode) {
                    Logger.info("Device has entered Power Save mode (Battery Saver).")
                    AlarmWatchDog.startAlarmUpdates(context)
                } else {
                    Logger.info("Device has exited Power Save mode (Battery Saver).")
                    AlarmWatchDog.stopAlarmUpdates(context)
                }
            }
            else -> {
                // Any other action is logged and otherwise ignored.
                Logger.error("Received unknown action: $action")
            }
        }
    }
}
