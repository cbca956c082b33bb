/*
 * Keeps one location sync manager per XMPP connection and supplies the namespace, element name,
 * payload class, provider and payload conversion that the SynchManager base declares. Received
 * location models go to each registered LocationListener2.
 */
package app.presence.location

import com.pelberen.sdk.models.presence.SynchLocationModel
import com.pelberen.sdk.services.xmpp.pep.synchLocation.XmppSynchLocation
import app.xmpp.pep.LocationListener2
import app.xmpp.pep.SynchManager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.jxmpp.jid.Jid
import java.util.WeakHashMap

class SynchLocationManager private constructor(connection: XMPPConnection)
    : SynchManager<SynchLocationModel, XmppSynchLocation>(connection) {

    companion object {
        /**
         * Weak keys let a connection's entry disappear once nothing else references that
         * connection, so this map does not keep connections alive by itself.
         */
        private val instances = WeakHashMap<XMPPConnection, SynchLocationManager>()

        /**
         * Runs once, when the class is first initialized. Connections created before then get a
         * manager only through a direct getInstanceFor call.
         */
        init {
            // Every newly created connection gets its own manager
            XMPPConnectionRegistry.addConnectionCreationListener { connection ->
                getInstanceFor(connection)
            }
        }

        @JvmStatic
        @Synchronized
        fun getInstanceFor(connection: XMPPConnection): SynchLocationManager {
            // Synchronized on the companion, so concurrent callers for the same connection share
            // one manager instead of each creating one.
            return instances.getOrPut(connection) { SynchLocationManager(connection) }
        }
    }

    override val namespace: String
        get() = "http://jabber.org/protocol/synchLocation"

    override val synchClass: Class<XmppSynchLocation>
        get() = XmppSynchLocation::class.java

    override val elementName: String
        get() = "synchLocation"

    override fun createProvider(): SynchLocationFactory {
        return SynchLocationFactory()
    }

    override fun toPayload(model: SynchLocationModel): XmppSynchLocation {
        return XmppSynchLocation(model)
    }

    override fun onSynchReceived(from: Jid, model: SynchLocationModel) {
        // The lock on listeners is held for the whole pass. Entries that are not LocationListener2
        // are skipped by the safe cast.
        synchronized(this.listeners) {
            for (base in this.listeners) {
                try {
                    (base as? LocationListener2)?.onLocation(from, model)
                } catch (e: Exception) {
                    // A failing listener must not stop delivery to the others
                }
            }
        }
    }
}
