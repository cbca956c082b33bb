package app.sip.events;

import com.pelberen.sdk.models.sip.RegisterReason;
import com.pelberen.sdk.models.sip.RegisterState;

/**
 * A change of the SIP registration state, posted sticky on the SIP bus.
 */
public class RegisterEvent {
    public final RegisterState state;
    /** The registered account's id URI. */
    public final String uri;
    public final RegisterReason reason;

    public RegisterEvent(RegisterState state, String uri, RegisterReason reason) {
        this.state = state;
        this.uri = uri;
        this.reason = reason;
    }

    public RegisterState getState() {
        return state;
    }

    public String getUri() {
        return uri;
    }

    public RegisterReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "RegisterEvent{" + "state=" + state + ", " + "uri=" + uri + ", " + "reason=" + reason + "}";
    }
}
