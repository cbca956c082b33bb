package xmppevents;

/**
 * The server closed the session because the account was deactivated or logged in elsewhere.
 */
public class XmppDeactivatedEvent {
    public XmppDeactivatedEvent() {
    }
}
