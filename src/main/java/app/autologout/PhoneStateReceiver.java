/*
 * Relays phone-state broadcasts as CallStateChangedEvents. The call state is read from a
 * statically cached TelephonyManager; the intent's state extra is only logged.
 */
package app.autologout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.helpers.EventBusRegistry;
import app.intent2.CallStateChangedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneStateReceiver extends BroadcastReceiver {
    private static TelephonyManager telephonyManager;
    private static final Logger logger = LoggerFactory.getLogger("PhoneStateReceiver");

    /**
     * Caches the TelephonyManager in a static field shared by all instances on first use. If the
     * service is missing, it reports CALL_STATE_IDLE.
     */
    public static int getCallState(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager == null)
            return TelephonyManager.CALL_STATE_IDLE;
        int callState = telephonyManager.getCallState();
        return callState;

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        // Any exception, such as the one thrown when the intent has no extras bundle, is logged,
        // and then no event is posted.
        try {

            String action = intent.getAction();
            String newState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            int callState = getCallState(context);

            com.pelberen.sdk.common.logging.Logger.logDebug(logger, "onReceive: action = " + action + " state = " + newState + " callState = " + callState);

            EventBusRegistry.getDefaultBus().post(new CallStateChangedEvent(callState));

        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logError(logger, ex.toString());
        }
    }
}
