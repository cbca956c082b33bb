package app.events;

import com.pelberen.sdk.models.ConnectionData;

/**
 * The connection changed, as the connectivity monitor saw it.
 */
public class ConnectivityChangedEvent {
    public final ConnectionData connectionData;

    public ConnectivityChangedEvent(ConnectionData connectionData) {
        this.connectionData = connectionData;
    }

    public ConnectionData getConnectionData() {
        return connectionData;
    }

    @Override
    public String toString() {
        return "ConnectivityChangedEvent{" + "connectionData=" + connectionData + "}";
    }
}
