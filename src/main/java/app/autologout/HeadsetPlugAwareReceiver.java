/*
 * Builds on the base headset receiver. After the base stores the context, HEADSET_PLUG intents are
 * turned into plugged or unplugged events, and other actions post nothing.
 */
package app.autologout;

import android.content.Context;
import android.content.Intent;

public final class HeadsetPlugAwareReceiver extends HeadsetPlugReceiver {

    private void prepare(Context context) {}

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        prepare(context);
        super.onReceive(context, intent);

        if(headsetPlugAction.equals(action)){
            handleHeadsetIntent(intent);
        }
    }
}
