package xmppextensions;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jxmpp.jid.Jid;

/**
 * Hands every incoming message that carries a pubsub event (a PEP notification) to the listeners,
 * with the sender's bare JID. One manager per connection.
 */
public final class PepManager extends Manager {
    private static final Map<XMPPConnection, PepManager> INSTANCES = new WeakHashMap<>();

    private static final StanzaFilter PEP_EVENT_FILTER = new AndFilter(StanzaTypeFilter.MESSAGE,
            new StanzaExtensionFilter(EventElement.ELEMENT, EventElement.NAMESPACE));

    private final Set<PepEventListener> listeners = new CopyOnWriteArraySet<>();

    public static synchronized PepManager getInstanceFor(XMPPConnection connection) {
        PepManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new PepManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private PepManager(XMPPConnection connection) {
        super(connection);
        connection.addAsyncStanzaListener(stanza -> {
            Message message = (Message) stanza;
            Jid from = message.getFrom();
            if (from == null) {
                return;
            }
            for (PepEventListener listener : listeners) {
                listener.onPepMessage(from.asBareJid(), message);
            }
        }, PEP_EVENT_FILTER);
    }

    public boolean addListener(PepEventListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(PepEventListener listener) {
        return listeners.remove(listener);
    }
}
