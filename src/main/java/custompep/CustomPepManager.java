package custompep;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

/**
 * Announces, through service discovery, that this client takes part in PEP (XEP-0163), so the
 * server sends it the pubsub event notifications the app's own nodes rely on. One manager per
 * connection.
 */
public final class CustomPepManager extends Manager {
    private static final String PUBSUB = "http://jabber.org/protocol/pubsub";
    private static final String PUBSUB_EVENT = "http://jabber.org/protocol/pubsub#event";

    private static final Map<XMPPConnection, CustomPepManager> INSTANCES = new WeakHashMap<>();

    public static synchronized CustomPepManager getInstanceFor(XMPPConnection connection) {
        CustomPepManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new CustomPepManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private CustomPepManager(XMPPConnection connection) {
        super(connection);
        ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(connection);
        discovery.addFeature(PUBSUB);
        discovery.addFeature(PUBSUB_EVENT);
    }
}
