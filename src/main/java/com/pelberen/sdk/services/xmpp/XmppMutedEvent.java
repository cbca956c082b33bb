package com.pelberen.sdk.services.xmpp;

/**
 * The user's voice was muted or unmuted from the server.
 */
public class XmppMutedEvent extends XmppEvent {
    public final boolean muted;

    public XmppMutedEvent(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }
}
