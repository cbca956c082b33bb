package app.sip.events;

import com.pelberen.sdk.models.sip.ConnectionState;

/**
 * The quality of the call's connection, from the keep-alive checks.
 */
public class ConnectionEvent {
    public final ConnectionState state;

    public ConnectionEvent(ConnectionState state) {
        this.state = state;
    }

    public ConnectionState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ConnectionEvent{" + "state=" + state + "}";
    }
}
