package app.sip.events;

import com.pelberen.sdk.models.sip.Call;

/**
 * A new incoming call from the SIP stack.
 */
public class IncomingCallEvent {
    public final Call call;

    public IncomingCallEvent(Call call) {
        this.call = call;
    }

    public Call getCall() {
        return call;
    }

    @Override
    public String toString() {
        return "IncomingCallEvent{" + "call=" + call + "}";
    }
}
