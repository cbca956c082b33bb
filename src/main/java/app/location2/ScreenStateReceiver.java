package app.location2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.helpers.EventBusRegistry;
import app.intent2.ScreenStateEvent;

/**
 * Turns the SCREEN_ON and SCREEN_OFF broadcasts into a ScreenStateEvent on the default bus. Any
 * other action is ignored.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            EventBusRegistry.getDefaultBus().post(new ScreenStateEvent(true));
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            EventBusRegistry.getDefaultBus().post(new ScreenStateEvent(false));
        }
    }
}
