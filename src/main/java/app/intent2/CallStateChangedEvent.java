package app.intent2;

/**
 * The state of the phone's cellular call changed (a TelephonyManager.CALL_STATE_* value).
 */
public class CallStateChangedEvent {
    public final int callState;

    public CallStateChangedEvent(int callState) {
        this.callState = callState;
    }

    public int getCallState() {
        return callState;
    }

    @Override
    public String toString() {
        return "CallStateChangedEvent{" + "callState=" + callState + "}";
    }
}
