package xmppevents;

/**
 * The XMPP connection is being closed on purpose.
 */
public class XmppDisconnectingEvent {
    public XmppDisconnectingEvent() {
    }
}
