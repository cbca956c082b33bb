package com.pelberen.sdk.models;

import com.pelberen.sdk.models.contacts.User;
import com.pelberen.sdk.models.presence.Presence;

/**
 * A user's presence change: the user, the new presence and a copy of the one before.
 */
public class UserPresenceUpdateModel {
    public final User user;
    public final Presence presence;
    public final Presence previousPresence;

    public UserPresenceUpdateModel(User user, Presence presence, Presence previousPresence) {
        this.user = user;
        this.presence = presence;
        this.previousPresence = previousPresence;
    }

    public User getUser() {
        return user;
    }

    public Presence getPresence() {
        return presence;
    }

    public Presence getPreviousPresence() {
        return previousPresence;
    }
}
