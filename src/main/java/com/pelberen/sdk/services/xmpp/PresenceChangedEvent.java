package com.pelberen.sdk.services.xmpp;

import com.pelberen.sdk.models.presence.Presence;

/**
 * The user's own presence changed. fromServer is true when the change came back from the server
 * (another session of the same user) rather than from a local change.
 */
public class PresenceChangedEvent extends PresenceEvent {
    public final Presence previousPresence;
    public final boolean fromServer;

    public PresenceChangedEvent(Presence presence, Presence previousPresence, boolean fromServer) {
        super(presence);
        this.previousPresence = previousPresence;
        this.fromServer = fromServer;
    }

    public Presence getPreviousPresence() {
        return previousPresence;
    }

    public boolean isFromServer() {
        return fromServer;
    }
}
