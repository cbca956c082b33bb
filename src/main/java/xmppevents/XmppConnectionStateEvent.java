package xmppevents;

/**
 * The XMPP session is up (with the client id it was given) or down.
 */
public class XmppConnectionStateEvent {
    public final boolean connected;
    public final String clientId;

    public XmppConnectionStateEvent(boolean connected, String clientId) {
        this.connected = connected;
        this.clientId = clientId;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getClientId() {
        return clientId;
    }
}
