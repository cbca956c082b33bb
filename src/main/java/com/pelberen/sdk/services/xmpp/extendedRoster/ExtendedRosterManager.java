/*
 * Keeps a per-connection cache of extended roster items keyed by bare JID and tells listeners what
 * changed. getInstance creates one manager per connection. Its constructor registers a handler for
 * server pushes of the custom roster IQ and a connection listener that calls reload after a fresh
 * login. reload sends a RosterIq carrying the stored version. The reply and each accepted push
 * both pass through handleRosterResult, which stores every item in the entries map and sorts its
 * JID into added, updated or unchanged before notifying update listeners. Load listeners are told
 * separately when a reload completes or fails.
 */
package com.pelberen.sdk.services.xmpp.extendedRoster;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.util.ExceptionCallback;
import org.jivesoftware.smack.util.SuccessCallback;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;

public class ExtendedRosterManager extends Manager {

    /**
     * Shared by all instances: rejected pushes log at WARNING, and reload failures log at SEVERE
     * or FINE depending on the exception.
     */
    private static final Logger LOG = Logger.getLogger("ExtendedRoster");

    /**
     * Read once per manager, when its rosterLoadedAtLogin field is initialised during
     * construction.
     */
    private static boolean defaultRosterLoadedAtLogin = true;

    /**
     * Registry used by getInstance, with connections held as weak keys; WeakHashMap is not
     * thread-safe, so every access goes through the synchronized static getInstance.
     */
    private static final Map<XMPPConnection, ExtendedRosterManager>
            INSTANCES = new WeakHashMap<>();

    /**
     * When false, the authenticated callback returns before reloading.
     */
    private boolean rosterLoadedAtLogin = defaultRosterLoadedAtLogin;

    /**
     * Load listeners in insertion order; all access synchronizes on this set itself, not on lock,
     * so the two listener sets are guarded separately.
     */
    private final Set<RosterLoadListener> rosterLoadedListeners = new LinkedHashSet<>();


    /**
     * Latest item per bare JID. It is a ConcurrentHashMap so getEntry and getEntryMap can read it
     * without lock while pushes and reload results write to it.
     */
    private final Map<BareJid, RosterIq.RosterItem> entries = new ConcurrentHashMap<>();

    /**
     * Update listeners in insertion order, guarded by lock.
     */
    private final Set<ExtendedRosterUpdateListener> rosterUpdateListeners = new LinkedHashSet<>();

    /**
     * Monitor for rosterUpdateListeners and for the snapshot built in getEntries.
     */
    private final Object lock = new Object();

    /**
     * Sent as the ver attribute by reload; within this class only setVersion changes it.
     */
    private String version = "";

    private ExtendedRosterManager(XMPPConnection connection) {
        super(connection);
        // Type set pushes of the custom IQ are routed to RosterPushHandler, which feeds them into
        // the same handleRosterResult path as reload replies.
        connection.registerIQRequestHandler(new RosterPushHandler());
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                // empty body
            }
            // A resumed session returns early, so entries keep what they held before the stream
            // was resumed and no query is sent.
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                // Check if we need to reload the roster.
                if (!ExtendedRosterManager.this.isRosterLoadedAtLogin()) {
                    return;
                }

                if (resumed) {
                    return;
                }

                // reload throws only when the connection is not logged in; the request runs
                // asynchronously, so network or server errors reach its onError callback instead
                // of this catch.
                try {
                    reload();
                }
                catch (SmackException e) {
                    LOG.log(Level.SEVERE, "Could not reload Roster", e);
                }
            }
        });

        // Covers a manager created after login, when the authenticated callback has already fired;
        // this path does not consult rosterLoadedAtLogin.
        if (connection.isAuthenticated()
                && connection.isAuthenticated()) {
            try {
                reload();
            }
            catch (SmackException e) {
                LOG.log(Level.SEVERE, "Could not reload Roster", e);
            }
        }
    }

    /**
     * Runs under lock. Each listener gets onItemsAdded and onItemsUpdated only for non-empty
     * collections, but onVersionChanged every time, even when nothing changed. A listener must not
     * add or remove update listeners from inside a callback: the lock is reentrant, so that call
     * succeeds, and the next step of this loop over the LinkedHashSet then throws
     * ConcurrentModificationException.
     */
    private void notifyListeners(Collection added, Collection updated, String version) {
        synchronized (lock) {
            for (ExtendedRosterUpdateListener listener : rosterUpdateListeners) {
                // notify update listener
                if (!added.isEmpty()) {
                    listener.onItemsAdded(added);
                }
                if (!updated.isEmpty()) {
                    listener.onItemsUpdated(updated);
                }
                listener.onVersionChanged(version);
            }
        }
    }

    /**
     * Adds/replaces entries from the server
     */
    private void handleRosterResult(IQ iq, String version) {
        // Runs for both reload replies and pushes, on whichever thread Smack uses to deliver them.
        LOG.log(Level.FINE, "RosterResultListener received {0}", iq);

        // The three collections hold bare JIDs, not items; unchanged JIDs are gathered but never
        // passed to listeners.
        final Collection added = new ArrayList<>();
        final Collection updated = new ArrayList<>();
        final Collection unchanged = new ArrayList<>();
        // Any other IQ type leaves all collections empty, and listeners still receive
        // onVersionChanged.
        if (iq instanceof RosterIq) {
            for (RosterIq.RosterItem item : ((RosterIq)iq).getItems()) {
                if (item == null) continue;
                // The new item replaces the old one before the comparison, so the cache always
                // ends up with the latest item, even one counted as unchanged.
                RosterIq.RosterItem previous = entries.get(item.getJid());
                entries.put(item.getJid(), item);
                // An existing item counts as unchanged only if every listed field matches.
                // TextUtils.equals treats two nulls as equal, and a null list on the new item
                // counts as a match. Fields left out of the check, such as groupName, photoUrl or
                // type, never make an item count as updated.
                if (previous == null) {
                    added.add(item.getJid());
                } else if (TextUtils.equals(item.getColor(), previous.getColor()) &&
                        TextUtils.equals(item.getDepartment(), previous.getDepartment()) &&
                        TextUtils.equals(item.getFirstName(), previous.getFirstName()) &&
                        TextUtils.equals(item.getInfo(), previous.getInfo()) &&
                        TextUtils.equals(item.getLastName(), previous.getLastName()) &&
                        TextUtils.equals(item.getPermission(), previous.getPermission()) &&
                        TextUtils.equals(item.getPhone(), previous.getPhone()) &&
                        TextUtils.equals(item.getEmail(), previous.getEmail()) &&
                        TextUtils.equals(item.getPriority(), previous.getPriority()) &&
                        TextUtils.equals(item.getPriority(), previous.getPriority()) &&
                        TextUtils.equals(item.getShortCode(), previous.getShortCode()) &&
                        TextUtils.equals(item.getDisplayName(), previous.getDisplayName()) &&
                        TextUtils.equals(item.getUserRole(), previous.getUserRole()) &&
                        (item.getPttTime() == previous.getPttTime()) &&
                        (item.isPttLocking() == previous.isPttLocking()) &&
                        TextUtils.equals(item.getCountry(), previous.getCountry()) &&
                        TextUtils.equals(item.getUserTypeId(), previous.getUserTypeId()) &&
                        (item.getCommunicationType() == previous.getCommunicationType()) &&
                        TextUtils.equals(item.getName(), previous.getName()) &&
                        TextUtils.equals(item.getDescription(), previous.getDescription()) &&
                        (item.getAffectedContacts() == null || item.getAffectedContacts().equals(previous.getAffectedContacts())) &&
                        (item.getAlertedContacts() == null || item.getAlertedContacts().equals(previous.getAlertedContacts())) &&
                        TextUtils.equals(item.getSymbol(), previous.getSymbol()) &&
                        TextUtils.equals(item.getGeofenceId(), previous.getGeofenceId()) &&
                        (item.getCreationTimestamp() == previous.getCreationTimestamp()) &&
                        (item.getProximity() == previous.getProximity()) &&
                        (item.getPerimeter() == previous.getPerimeter()) &&
                        (item.getSeverity() == previous.getSeverity()) &&
                        (item.getPoiLocation() == null || item.getPoiLocation().equals(previous.getPoiLocation())) &&
                        (item.getArea() == null || item.getArea().equals(previous.getArea())) &&
                        (item.isActive() == previous.isActive()) &&
                        (item.isDynamicGroup() == previous.isDynamicGroup()) &&
                        TextUtils.equals(item.getExposureType(), previous.getExposureType()) &&
                        (item.getExposureContacts() == null || item.getExposureContacts().equals(previous.getExposureContacts())) &&
                        (item.getUpdateTimestamp() == previous.getUpdateTimestamp()) &&
                        TextUtils.equals(item.getCreatedBy(), previous.getCreatedBy()) &&
                        TextUtils.equals(item.getUpdateBy(), previous.getUpdateBy()) &&
                        TextUtils.equals(item.getLocation(), previous.getLocation()) &&
                        TextUtils.equals(item.getUri(), previous.getUri()) &&
                        item.isGroupAdmin() == previous.isGroupAdmin() &&
                        item.isGroupOnlyBroadcast() == previous.isGroupOnlyBroadcast() &&
                        (item.getTeamMembers() == null || item.getTeamMembers().equals(previous.getTeamMembers()))
                        && (
                                item.getTeamMembers() == null ||
                                        previous.getTeamMembers() == null ||
                                        item.getTeamMembers().size() == previous.getTeamMembers().size())
                ){
                    // Example: previous and new items differ only in photoUrl, so the JID lands
                    // here and listeners hear nothing about it.
                    unchanged.add(item.getJid());
                } else {
                    // Example: firstName goes from "Ann" to "Anna", so this JID is reported
                    // through onItemsUpdated.
                    updated.add(item.getJid());
                }
            }
        }
        // Called after every item is stored, so listeners that call getEntry from a callback see
        // the new data.
        notifyListeners(added, updated, version);
    }

    /**
     * Synchronized on the class, so concurrent calls for one connection share a single manager.
     * The first call runs the constructor, which may start a reload at once if the connection is
     * already authenticated.
     */
    public synchronized static ExtendedRosterManager getInstance(XMPPConnection connection) {
        ExtendedRosterManager
                ExtendedRosterManager
                = INSTANCES.get(connection);
        if (ExtendedRosterManager == null) {

            ExtendedRosterManager = new ExtendedRosterManager(connection);
            INSTANCES.put(connection, ExtendedRosterManager);
        }
        return ExtendedRosterManager;
    }

    /**
     * Returns false if the listener is already registered, because the set ignores duplicates.
     */
    public boolean addRosterUpdateListener(ExtendedRosterUpdateListener listener) {
        synchronized (lock) {
            return rosterUpdateListeners.add(listener);
        }
    }

    /**
     * Get the set of all roster entries.
     *
     * @return a set of all entries in the roster.
     */
    public Set<RosterIq.RosterItem> getEntries() {
        // Builds a new HashSet snapshot that later roster changes do not touch. Distinctness
        // relies on RosterItem.equals, which includes the jid, so items for different JIDs stay
        // separate.
        synchronized (lock) {
            final Set<RosterIq.RosterItem> res = new HashSet<>(entries.size());
            for (RosterIq.RosterItem item : entries.values()) {
                res.add(item);
            }
            return res;
        }
    }

    /**
     * Synchronizes on the set itself, the same monitor used by reload's error path and by
     * RosterResultCallback.
     */
    public boolean addRosterLoadedListener(RosterLoadListener rosterLoadedExecutable) {
        synchronized (rosterLoadedListeners) {
            return rosterLoadedListeners.add(rosterLoadedExecutable);
        }
    }

    /**
     * Returns the roster entry for the specified BareJid.
     *
     * @param jid the bareJid of the contact.
     * @return the entry, or null if there is none or jid is null.
     */
    public RosterIq.RosterItem getEntry(BareJid jid) {
        // Checked first because ConcurrentHashMap throws NullPointerException on a null key.
        if (jid == null) return null;
        return entries.get(jid);
    }

    public boolean isRosterLoadedAtLogin() {
        return rosterLoadedAtLogin;
    }

    /**
     * Returns the live backing map, not a copy: callers see later updates, and any change they
     * make alters the cache itself.
     */
    public Map<BareJid, RosterIq.RosterItem> getEntryMap() {
        return entries;
    }

    public boolean removeRosterUpdateListener(ExtendedRosterUpdateListener listener) {
        synchronized (lock) {
            return rosterUpdateListeners.remove(listener);
        }
    }

    public boolean removeRosterLoadedListener(RosterLoadListener rosterLoadedExecutable) {
        synchronized (rosterLoadedListeners) {
            return rosterLoadedListeners.remove(rosterLoadedExecutable);
        }
    }

    /**
     * Takes effect on the next reload; within this class the value is used only there.
     */
    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * Throws NotLoggedInException before sending anything if the connection is not authenticated;
     * otherwise it returns at once. The reply arrives later through RosterResultCallback, and
     * failures arrive through the ExceptionCallback below.
     */
    public void reload() throws SmackException.NotLoggedInException {
        XMPPConnection connection = getAuthenticatedConnectionOrThrow();
        RosterIq rosterIq = new RosterIq();

        // Sent as the ver attribute; a null version leaves the attribute out.
        rosterIq.setVersion(version);

        connection
                .sendIqRequestAsync(rosterIq)
                .onSuccess(new RosterResultCallback())
                .onError(new ExceptionCallback() {
                    // Logs a NotConnectedException at FINE and anything else at SEVERE. It then
                    // passes the exception to each load listener in insertion order.
                    public void onReloadError(final Exception exception) {
                        Level loggingLevel;
                        if (exception instanceof SmackException.NotConnectedException) {
                            loggingLevel = Level.FINE;
                        } else {
                            loggingLevel = Level.SEVERE;
                        }
                        LOG.log(loggingLevel, "Exception reloading extended roster", exception);
                        synchronized (rosterLoadedListeners) {
                            for (RosterLoadListener rle : rosterLoadedListeners) {
                                rle.onRosterError(exception);
                            }
                        }
                    }

                    // Smack passes the failure as an Object here; the cast requires it to be an
                    // Exception.
                    @Override
                    public void processException(Object exception) {
                        onReloadError((Exception) exception);
                    }
                });
    }

    /**
     * sync mode makes Smack run these handler calls one after another. The IQ returned by each
     * call is what Smack sends back to the server.
     */
    private final class RosterPushHandler extends AbstractIqRequestHandler {

        private RosterPushHandler() {
            // Matches only type set IQs with this element name and namespace, the same pair
            // RosterIq declares.
            super("pelberen-x-roster", "pelberen:roster:x", IQ.Type.set, IQRequestHandler.Mode.sync);
        }

        @Override
        public IQ handleIQRequest(IQ iqRequest) {
            final XMPPConnection connection = connection();
            // The cast requires the incoming element to have been parsed into a RosterIq; any
            // other class throws ClassCastException.
            RosterIq rosterPush = (RosterIq) iqRequest;
            String version = rosterPush.getVersion();
            EntityJid from = connection.getUser();
            // Without a bound user there is no JID to check the sender against, so the push is
            // dropped and null is returned instead of a response IQ.
            if (from == null) {
                LOG.warning("Ignoring roster push " + iqRequest + " while " + connection
                        + " has no bound resource. This may be a server bug.");
                return null;
            }
            EntityBareJid ourBareJid = from.asEntityBareJid();

            // A null from skips the sender check entirely. A from equal to our full JID is logged
            // and still processed. Any other from that is not our bare JID is answered with
            // service-unavailable.
            Jid validatedFrom = rosterPush.getFrom();
            if (validatedFrom != null) {
                if (validatedFrom.equals(from)) {
                    LOG.warning("Received roster push from full JID. This behavior is since RFC 6121 not longer standard compliant. Please ask your server vendor to fix this and comply to RFC 6121 § 2.1.6. IQ roster push stanza: " + iqRequest);
                }
                else if (!validatedFrom.equals(ourBareJid)) {
                    LOG.warning("Ignoring roster push with a non matching 'from' ourJid='"
                            + ourBareJid + "' from='" + validatedFrom + "'");
                    return IQ.createErrorResponse(iqRequest, StanzaError.Condition.service_unavailable);
                }
            }
            Collection items = rosterPush.getItems();
            // A push must carry exactly one item; zero or several items get bad-request and leave
            // the cache untouched.
            if (items.size() != 1) {
                LOG.warning("Ignoring roster push with not exactly one entry. size=" + items.size());
                return IQ.createErrorResponse(iqRequest, StanzaError.Condition.bad_request);
            }
            // The push's own version, possibly null, is what listeners receive in
            // onVersionChanged.
            handleRosterResult(rosterPush, version);
            return IQ.createResultIQ(rosterPush);
        }

    }

    /**
     * Handles the reply to reload. It updates the cache and update listeners first, then calls
     * onRosterReady followed by onVersionSet on each load listener in insertion order.
     */
    private class RosterResultCallback implements SuccessCallback {
        public void onRosterResult(IQ iq) {
            String rosterVersion = ((RosterIq) iq).getVersion();
            handleRosterResult(iq, rosterVersion);
            // The try wraps the whole loop, so an exception from one load listener is logged at
            // WARNING and the remaining listeners are not called.
            try {
                synchronized (rosterLoadedListeners) {
                    for (RosterLoadListener rle : rosterLoadedListeners) {
                        rle.onRosterReady(ExtendedRosterManager.this);
                        rle.onVersionSet(rosterVersion);
                    }
                }
            } catch (Exception exception) {
                LOG.log(Level.WARNING, "RosterLoadedListener threw exception", exception);
            }
        }

        /**
         * The cast requires the reply to be an IQ; onRosterResult then also casts it to RosterIq.
         */
        @Override
        public void onSuccess(Object result) {
            onRosterResult((IQ) result);
        }
    }
}
