/*
 * Receives the outcome of a manager reload: the ready manager and its version, or the error.
 */
package com.pelberen.sdk.services.xmpp.extendedRoster;

public interface RosterLoadListener {
    void onVersionSet(String version);
    void onRosterReady(ExtendedRosterManager rosterManager);
    void onRosterError(Exception exception);
}
