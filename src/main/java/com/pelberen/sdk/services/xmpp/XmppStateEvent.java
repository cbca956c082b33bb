package com.pelberen.sdk.services.xmpp;

import com.pelberen.sdk.models.presence.Presence;

/**
 * The user's own XMPP state changed; carries the presence before and after.
 */
public class XmppStateEvent extends PresenceChangedEvent {
    public XmppStateEvent(Presence presence, Presence previousPresence, boolean fromServer) {
        super(presence, previousPresence, fromServer);
    }
}
