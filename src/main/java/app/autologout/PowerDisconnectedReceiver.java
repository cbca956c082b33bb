/*
 * For every broadcast it receives, writes a debug log and posts a PowerDisconnectedEvent with no
 * payload to the default event bus. The intent itself is never inspected.
 */
package app.autologout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.helpers.EventBusRegistry;
import app.intent2.PowerDisconnectedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerDisconnectedReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger("PowerDisconnectedBroadcastReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        com.pelberen.sdk.common.logging.Logger.logDebug(logger, "PowerDisconnectedBroadcastReceiver onReceive");
        EventBusRegistry.getDefaultBus().post(new PowerDisconnectedEvent());
    }
}
