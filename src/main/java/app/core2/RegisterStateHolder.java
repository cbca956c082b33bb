package app.core2;

import com.pelberen.sdk.models.sip.RegisterState;

/**
 * The last SIP registration state reported, and when it changed.
 */
public final class RegisterStateHolder {
    private static volatile RegisterState lastState;
    private static volatile long lastChangeMillis;

    private RegisterStateHolder() {
    }

    public static synchronized void record(RegisterState state) {
        if (state != lastState) {
            lastState = state;
            lastChangeMillis = System.currentTimeMillis();
        }
    }

    public static RegisterState getLastState() {
        return lastState;
    }

    public static long getLastChangeMillis() {
        return lastChangeMillis;
    }
}
