package com.pelberen.sdk.services.xmpp;

import com.pelberen.sdk.models.presence.Presence;

/**
 * The user's own presence, as last set or received.
 */
public class PresenceEvent extends XmppEvent {
    public final Presence presence;

    public PresenceEvent(Presence presence) {
        this.presence = presence;
    }

    public Presence getPresence() {
        return presence;
    }
}
