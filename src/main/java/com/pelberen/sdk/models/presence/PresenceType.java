package com.pelberen.sdk.models.presence;

/**
 * Availability of a user as shown in the app.
 */
public enum PresenceType {
    Connected,
    Disconnected,
    Dnd,
    Away,
    Offline
}
