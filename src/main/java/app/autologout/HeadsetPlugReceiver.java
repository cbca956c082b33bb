/*
 * Base headset receiver. onReceive only remembers the context. handleHeadsetIntent, called by
 * subclasses, maps the intent's integer "state" extra to a HeadsetPluggedEvent on the default bus.
 */
package app.autologout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.helpers.EventBusRegistry;
import app.intent2.HeadsetPluggedEvent;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    public final String headsetPlugAction = "android.intent.action.HEADSET_PLUG";
    Context context;

    void handleHeadsetIntent(Intent intent)
    {
        // Only state 0 (unplugged) and state 1 (plugged) post an event. A missing extra or any
        // other value posts nothing.
        if (intent.hasExtra("state")) {

            //headphones have been unplugged
            if (intent.getIntExtra("state", 0) == 0) {
                EventBusRegistry.getDefaultBus().post(new HeadsetPluggedEvent(false));
            }

            //headphones have been plugged
            else if (intent.getIntExtra("state", 0) == 1) {
                EventBusRegistry.getDefaultBus().post(new HeadsetPluggedEvent(true));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
    }
}
