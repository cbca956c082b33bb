package presencepull;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Asks the server for the current presence of all the user's contacts. One manager per
 * connection.
 */
public final class PresencePullManager extends Manager {
    private static final Map<XMPPConnection, PresencePullManager> INSTANCES = new WeakHashMap<>();

    static {
        ProviderManager.addIQProvider(PresenceListExtension.ELEMENT, PresenceListExtension.NAMESPACE,
                new PresenceListExtension.Provider());
    }

    public static synchronized PresencePullManager getInstanceFor(XMPPConnection connection) {
        PresencePullManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new PresencePullManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private PresencePullManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Blocks until the server answers or the reply timeout passes.
     */
    public PresenceListExtension pullPresences() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        PresenceListExtension request = new PresenceListExtension();
        request.setType(IQ.Type.get);
        return connection().createStanzaCollectorAndSend(request).nextResultOrThrow();
    }
}
