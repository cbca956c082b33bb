package app.intent2;

import com.pelberen.sdk.models.ConnectionData;

import connection.ConnectionChangeEvent;

/**
 * The device's network connection changed. Subscribers of ConnectionChangeEvent receive it too.
 */
public class NetworkChangedEvent extends ConnectionChangeEvent {
    /** The same value as networkInfo. */
    public final ConnectionData connectionData;

    public NetworkChangedEvent(ConnectionData connectionData) {
        super(connectionData);
        this.connectionData = connectionData;
    }

    public ConnectionData getConnectionData() {
        return connectionData;
    }
}
