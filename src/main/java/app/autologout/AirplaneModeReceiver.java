/*
 * Turns an airplane-mode broadcast into an AirplaneModeChangedEvent on the default event bus. The
 * on/off value comes from the intent's boolean "state" extra when the intent has one. Otherwise it
 * comes from the stored airplane-mode setting, read through the content resolver.
 */
package app.autologout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.helpers.EventBusRegistry;
import app.intent2.AirplaneModeChangedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirplaneModeReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger("AirplaneModeBroadcastReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isInAirplaneMode = false;
        if (intent.hasExtra("state")) {
            isInAirplaneMode = intent.getBooleanExtra("state", false);
        }
        else
        {
            // Without the extra, a stored value of 1 means on. Any other value, or a missing
            // setting (default 0), counts as off.
            int state = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            if(state==1)
            {
                isInAirplaneMode = true;
            }
            else
            {
                isInAirplaneMode = false;
            }

        }
        com.pelberen.sdk.common.logging.Logger.logDebug(logger, "AirplaneModeBroadcastReceiver onReceive: isInAirplaneMode = " + isInAirplaneMode);
        EventBusRegistry.getDefaultBus().post(new AirplaneModeChangedEvent(isInAirplaneMode));
    }
}
