package com.pelberen.sdk.services.xmpp;

/**
 * The XMPP connection is up; posted sticky once the socket connects and again after login.
 */
public class XmppConnectedEvent extends XmppEvent {
}
