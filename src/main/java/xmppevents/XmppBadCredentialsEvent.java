package xmppevents;

/**
 * The server refused the credentials three times in a row; reconnecting stopped.
 */
public class XmppBadCredentialsEvent {
    public XmppBadCredentialsEvent() {
    }
}
