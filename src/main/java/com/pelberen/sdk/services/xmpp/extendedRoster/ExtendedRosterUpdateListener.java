package com.pelberen.sdk.services.xmpp.extendedRoster;

import java.util.Collection;

import org.jxmpp.jid.Jid;

/**
 * Callbacks come from ExtendedRosterManager while it holds its lock. The collections carry bare
 * JIDs, and onVersionChanged follows every roster result or push.
 */
public interface ExtendedRosterUpdateListener {

    /**
     * Called when entries are added to the roster.
     *
     * @param added a collection containing the addresses of all the contacts that
     * were added to the roster.
     */
    public void onItemsAdded(Collection<Jid> added);

    /**
     * Called when entries of the roster are updated/modified.
     *
     * @param updated a collection containing the addresses of all the roster
     * contacts that were updated.
     */
    public void onItemsUpdated(Collection<Jid> updated);

    /**
     * Called with the current roster version.
     *
     * @param rosterVersion the current roster version.
     */
    public void onVersionChanged(String rosterVersion);
}
