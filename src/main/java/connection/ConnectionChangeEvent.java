package connection;

import com.pelberen.sdk.models.ConnectionData;

/**
 * The device's network connection changed. Raised as app.intent2.NetworkChangedEvent by the
 * network receiver; subscribers of this type receive those too.
 */
public class ConnectionChangeEvent {
    public final ConnectionData networkInfo;

    public ConnectionChangeEvent(ConnectionData networkInfo) {
        this.networkInfo = networkInfo;
    }

    public ConnectionData getNetworkInfo() {
        return networkInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "networkInfo=" + networkInfo + "}";
    }
}
