/*
 * Keeps one manager per XMPP connection, which publishes this client's presence payload to its own
 * PEP node, answers presence requests with the last published payload, and hands incoming presence
 * events to registered listeners. The static block creates an instance for each new connection
 * through getInstance. The constructor then wires up the PEP listener, the IQ request handler, the
 * parsers and the disco feature. publishPresence replaces the presence field that the async
 * request handler reads, and the listener set is guarded by the instance lock in both addListener
 * and event dispatch.
 */
package com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.pep.PresenceListener2;
import app.pep.PresenceResultIq;
import app.pep.PresenceResultProvider;
import app.pep.PresenceRetrievalIq;
import app.pep.PresenceRetrievalProvider;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.pep.PepListener;
import org.jivesoftware.smackx.pep.PepManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jxmpp.jid.EntityBareJid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PelbeRenPresenceManager extends Manager {

    private static final Logger logger = LoggerFactory.getLogger("PelbeRenPresenceManager");

    public PelbeRenPresenceManager(XMPPConnection connection) {
        super(connection);
        // The listener is kept in a field so that registerProviders can remove exactly this object
        // before adding it again.
        this.pepListener = (from, item, message) -> this.onPepEvent(from, item, message);
        // Answers IQ get requests for the element request in the widebridgepresence namespace. In
        // async mode it can run on another thread while publishPresence replaces the presence
        // field.
        this.requestHandler = new AbstractIqRequestHandler("request",
                "http://jabber.org/protocol/widebridgepresence",
                IQ.Type.get , IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iq) {
                try {
                    PresenceResultIq result = new PresenceResultIq();
                    // The reply reuses the request's stanza id so the requester's collector can
                    // match it. The payload is whichever presence was last published, or the
                    // unfilled default.
                    result.setStanzaId(iq.getStanzaId());
                    result.addExtension(presence);
                    return result;
                } catch (Exception e) {
                    com.pelberen.sdk.common.logging.Logger.logDebugWithThrowable(logger, "pelbeRenPresenceRequestHandler.handleIQRequest()(): Error:", e);
                    // On any failure the requester still gets a plain result IQ with no presence
                    // payload, rather than no answer at all.
                    return IQ.createResultIQ(iq);
                }
            }
        };

        // This must run after both fields above are assigned, because registration uses them.
        registerProviders();

        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        sdm.addFeature("http://jabber.org/protocol/widebridgepresence");
    }

    private void registerProviders() {
        PepManager pepManager = PepManager.getInstanceFor(connection());
        // Removing the handler, the listener and the providers first makes registration
        // repeatable, so running it again leaves one registration of each. ProviderManager is
        // global, so these providers serve every connection.
        connection().unregisterIQRequestHandler(requestHandler);
        pepManager.removePepListener(pepListener);

        ProviderManager.removeExtensionProvider("widebridgepresence","http://jabber.org/protocol/widebridgepresence");
        ProviderManager.removeIQProvider("item", "http://jabber.org/protocol/widebridgepresence");

        pepManager.addPepListener(pepListener);
        // Result IQs are parsed by PresenceResultProvider. Published payloads are parsed by
        // PelbeRenPresenceExtensionProvider, whose element name and namespace match
        // XmppPelbeRenPresence.
        ProviderManager.addIQProvider("item", "http://jabber.org/protocol/widebridgepresence", new PresenceResultProvider());
        ProviderManager.addExtensionProvider("widebridgepresence", "http://jabber.org/protocol/widebridgepresence", new PelbeRenPresenceExtensionProvider());

        // Parses the reply to the retrieval IQ, which requestPresence casts to
        // PresenceRetrievalIq.
        ProviderManager.addIQProvider("widebridgepepretr", "pelberen:jabber:pep:retrieval", new PresenceRetrievalProvider());

        connection().registerIQRequestHandler(requestHandler);

    }
    static {
        // Every connection created after this class loads gets its manager as soon as the
        // connection object exists.
        XMPPConnectionRegistry.addConnectionCreationListener(PelbeRenPresenceManager::getInstance);
    }

    /**
     * The payload served to presence requests. It starts as an unfilled payload and is replaced
     * only after a publish returns.
     */
    private XmppPelbeRenPresence presence =  XmppPelbeRenPresence.newBuilder().build();

    private final AbstractIqRequestHandler requestHandler;

    private final PepListener pepListener;
    /**
     * Guarded by this manager's lock. Because it is a HashSet, adding the same listener twice
     * keeps a single entry.
     */
    private final Set<PresenceListener2> listeners = new HashSet<>();

    private void onPepEvent(EntityBareJid bareJid, EventElement eventElement, Message message) {
        // Events without a sender are dropped.
        if (bareJid == null) {
            return;
        }
        // Walks from the event to its items and then to each payload item, skipping anything that
        // is not an XmppPelbeRenPresence, so events from other PEP nodes are ignored.
        for (ExtensionElement extensionElement: eventElement.getExtensions()) {
            if (!(extensionElement instanceof ItemsExtension)) {
                continue;
            }
            for (ExtensionElement itemsExtensionElement : ((ItemsExtension)extensionElement).getExtensions()) {
                if (!(itemsExtensionElement instanceof PayloadItem)) {
                    continue;
                }
                PayloadItem payloadItem = (PayloadItem) itemsExtensionElement;
                if (!(payloadItem.getPayload() instanceof XmppPelbeRenPresence)) {
                    continue;
                }
                XmppPelbeRenPresence presence = (XmppPelbeRenPresence)payloadItem.getPayload();
                // Silent payloads are parsed but never reach the listeners.
                if (presence.getSilent()) {
                    continue;
                }
                // Takes the same lock as addListener, so the set cannot change while it is
                // iterated. Listeners run while the lock is held, which means a slow listener
                // delays any concurrent addListener call.
                synchronized (this) {
                    for (PresenceListener2 listener : listeners) {
                        listener.onPresence(bareJid, presence);
                    }
                }
            }
        }
    }
    /**
     * Weak keys let a discarded connection be collected together with its manager.
     */
    private static final Map<XMPPConnection, PelbeRenPresenceManager> instances = new WeakHashMap<>();

    /**
     * Synchronized so that concurrent calls for one connection share a single instance; each
     * construction registers handlers and providers again.
     */
    public static synchronized PelbeRenPresenceManager getInstance(XMPPConnection connection) {
        PelbeRenPresenceManager widebridgepresenceManager = instances.get(connection);
        if (widebridgepresenceManager == null) {
            widebridgepresenceManager = new PelbeRenPresenceManager(connection);
            instances.put(connection, widebridgepresenceManager);
        }
        return widebridgepresenceManager;
    }

    public synchronized void addListener(PresenceListener2 listener) {
        this.listeners.add(listener);
    }

    /**
     * Blocks until the reply arrives. A timeout raises NoResponseException, and an error reply
     * raises XMPPErrorException.
     */
    public PresenceRetrievalIq requestPresence() throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        PresenceRetrievalIq iq = new PresenceRetrievalIq(false, "http://jabber.org/protocol/widebridgepresence");
        StanzaCollector collector = connection().createStanzaCollectorAndSend(iq);
        return (PresenceRetrievalIq) collector.nextResultOrThrow();
    }
    public void publishPresence(XmppPelbeRenPresence presence) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException, PubSubException.NotALeafNodeException {
        // The node lives on the user's own bare JID, as PEP stores per-user data.
        // tryToPublishAndPossibleAutoCreate creates the node when it does not exist yet.
        PubSubManager pubSubManager = PubSubManager.getInstance(connection(), connection().getUser().asBareJid());
        pubSubManager.tryToPublishAndPossibleAutoCreate(
                "http://jabber.org/protocol/widebridgepresence",
                new PayloadItem<>(presence));
        // Updated only after the publish returns without an exception, so a failed publish leaves
        // the previous answer in place for requests.
        this.presence = presence;
    }
    public void enableNotifications() {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection());
        // Under PEP, a client that advertises the +notify feature receives this node's events;
        // disableNotifications withdraws the feature.
        sdm.addFeature("http://jabber.org/protocol/widebridgepresence+notify");
    }
    public void disableNotifications() {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection());
        sdm.removeFeature("http://jabber.org/protocol/widebridgepresence+notify");
    }
}
