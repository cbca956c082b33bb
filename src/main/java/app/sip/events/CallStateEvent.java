package app.sip.events;

import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.CallState;
import com.pelberen.sdk.models.sip.CallStateReason;

/**
 * A call changed state.
 */
public class CallStateEvent {
    public final Call call;
    public final CallState state;
    public final CallStateReason reason;

    public CallStateEvent(Call call, CallState state, CallStateReason reason) {
        this.call = call;
        this.state = state;
        this.reason = reason;
    }

    public Call getCall() {
        return call;
    }

    public CallState getState() {
        return state;
    }

    public CallStateReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "CallStateEvent{" + "call=" + call + ", " + "state=" + state + ", " + "reason=" + reason + "}";
    }
}
