package com.pelberen.sdk.services.xmpp;

/**
 * Base of the events the XMPP service posts about the user's own state.
 */
public class XmppEvent {
}
