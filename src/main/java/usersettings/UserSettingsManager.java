package usersettings;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.pep.PepEventListener;
import org.jivesoftware.smackx.pep.PepManager;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.core.UserSettingsListener;

/**
 * Keeps the user's settings in the PEP node "storage:user_data" of the user's own account:
 * publishes them, reads the last published item and, once subscribed, reports every update.
 * One manager per connection.
 */
public final class UserSettingsManager extends Manager {
    private static final Logger LOG = LoggerFactory.getLogger("UserSettingsManager");
    private static final Map<XMPPConnection, UserSettingsManager> INSTANCES = new WeakHashMap<>();

    private final Set<UserSettingsListener> listeners = new CopyOnWriteArraySet<>();
    private final PepEventListener<UserSettingsExtensionElement> pepListener =
            (from, element, id, message) -> {
                for (UserSettingsListener listener : listeners) {
                    listener.onUserSettingsUpdated(from, element);
                }
            };
    private BareJid userJid;

    public static synchronized UserSettingsManager getInstanceFor(XMPPConnection connection) {
        UserSettingsManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new UserSettingsManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private UserSettingsManager(XMPPConnection connection) {
        super(connection);
    }

    public void setUserJid(String jid) {
        try {
            userJid = JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            LOG.warn("setUserJid(): invalid jid {}", jid);
            userJid = null;
        }
    }

    public void addListener(UserSettingsListener listener) {
        listeners.add(listener);
    }

    /**
     * Asks the server for updates of the node and hands them to the listeners.
     */
    public void subscribe() {
        PepManager pepManager = PepManager.getInstanceFor(connection());
        pepManager.removePepEventListener(pepListener);
        pepManager.addPepEventListener(UserSettingsExtensionElement.NAMESPACE, UserSettingsExtensionElement.class, pepListener);
        ServiceDiscoveryManager.getInstanceFor(connection()).addFeature(UserSettingsExtensionElement.NAMESPACE + "+notify");
    }

    /**
     * The last settings published for the jid (the user's own when null), or null when there are
     * none or they cannot be read.
     */
    public UserSettingsExtensionElement getUserSettings(Jid jid) {
        BareJid owner = jid != null ? jid.asBareJid() : userJid;
        if (owner == null) {
            return null;
        }
        try {
            LeafNode node = PubSubManager.getInstanceFor(connection(), owner).getLeafNode(UserSettingsExtensionElement.NAMESPACE);
            List<PayloadItem<UserSettingsExtensionElement>> items = node.getItems(1);
            if (items.isEmpty()) {
                return null;
            }
            return items.get(items.size() - 1).getPayload();
        } catch (Exception e) {
            LOG.warn("getUserSettings(): could not read settings of {}: {}", owner, e.toString());
            return null;
        }
    }

    /**
     * Publishes the settings to the jid's node (the user's own when null); false when the node is
     * not a leaf node or there is no jid.
     */
    public boolean publishUserSettings(Jid jid, UserSettingsExtensionElement element)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException, InterruptedException {
        BareJid owner = jid != null ? jid.asBareJid() : userJid;
        if (owner == null) {
            return false;
        }
        try {
            PubSubManager.getInstanceFor(connection(), owner)
                    .tryToPublishAndPossibleAutoCreate(UserSettingsExtensionElement.NAMESPACE, new PayloadItem<>(element));
            return true;
        } catch (PubSubException.NotALeafNodeException e) {
            LOG.warn("publishUserSettings(): {} is not a leaf node", UserSettingsExtensionElement.NAMESPACE);
            return false;
        }
    }
}
