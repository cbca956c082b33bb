/*
 * Posts a BatteryLevelChangedEvent only when the level extra differs from the last level this
 * receiver instance saw.
 */
package app.autologout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.helpers.EventBusRegistry;
import app.intent2.BatteryLevelChangedEvent;

public class BatteryLevelReceiver extends BroadcastReceiver {
    /**
     * Starts at -1, the same default a missing extra yields, so an intent without a level posts
     * nothing until a real level arrives.
     */
    int lastLevel = -1;

    @Override
    public void onReceive(Context ctxt, Intent i) {
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (level == lastLevel) {
            return;
        }
        lastLevel = level;
        EventBusRegistry.getDefaultBus().post(new BatteryLevelChangedEvent(level));
    }
}
