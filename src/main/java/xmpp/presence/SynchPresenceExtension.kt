/*
 * Provides one synch-presence manager per XMPP connection and passes received presence models to
 * listeners. Once the companion is loaded, its initializer registers for connection creation, so
 * each new connection gets an instance. getInstance is synchronized and caches instances in a
 * WeakHashMap keyed by connection. The overrides supply SynchManager with the namespace, element
 * name, payload class and provider.
 */
package xmpp.presence

import app.xmpp.pep.SynchManager
import app.xmpp.pep.PresenceListener2
import com.pelberen.sdk.models.presence.SynchPresenceModel
import com.pelberen.sdk.services.xmpp.pep.synchPresence.XmppSynchPresence
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.jxmpp.jid.Jid
import java.util.WeakHashMap

class SynchPresenceExtension private constructor(connection: XMPPConnection) :
    SynchManager<SynchPresenceModel, XmppSynchPresence>(connection) {

    companion object {
        private val cache = WeakHashMap<XMPPConnection, SynchPresenceExtension>()

        init {
            XMPPConnectionRegistry.addConnectionCreationListener { connection ->
                registerConnection(connection)
            }
        }

        @Synchronized
        @JvmStatic
        fun getInstance(connection: XMPPConnection): SynchPresenceExtension {
            // Repeated calls with the same connection return the cached instance. A new one is
            // built only on the first call.
            return cache.getOrPut(connection) {
                SynchPresenceExtension(connection)
            }
        }

        private fun registerConnection(connection: XMPPConnection) {
            // The instance is created for its side effect; the return value is not needed.
            getInstance(connection)
        }
    }

    override val namespace: String
        get() = "http://jabber.org/protocol/synchPresence"

    override val synchClass: Class<XmppSynchPresence>
        get() = XmppSynchPresence::class.java

    override val elementName: String
        get() = "synchPresence"

    override fun createProvider(): SynchPresenceFactory = SynchPresenceFactory()

    /**
     * Wraps the model in its XMPP payload type.
     */
    override fun toPayload(model: SynchPresenceModel): XmppSynchPresence = XmppSynchPresence(model)

    override fun onSynchReceived(from: Jid, model: SynchPresenceModel) {
        // Dispatch runs under the listener lock; listeners that are not PresenceListener2 are
        // ignored.
        synchronized(listeners) {
            // Because each call is wrapped, one listener's exception does not stop delivery to the
            // rest.
            listeners.forEach {
                try {
                    (it as? PresenceListener2)?.onPresence(from, model)
                } catch (e: Exception) {
                    // a failing listener is skipped
                }
            }
        }
    }
}
