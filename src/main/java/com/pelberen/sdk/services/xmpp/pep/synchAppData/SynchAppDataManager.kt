package com.pelberen.sdk.services.xmpp.pep.synchAppData

import app.xmpp.pep.SynchManager
import app.xmpp.pep.SynchProvider
import com.pelberen.sdk.models.presence.SynchAppDataModel
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.jxmpp.jid.Jid
import java.util.WeakHashMap

/**
 * Publishes the user's own application data over PEP and reads it back. The constructor is private, so
 * managers exist only through getInstanceFor, one per connection.
 */
class SynchAppDataManager private constructor(connection: XMPPConnection)
    : SynchManager<SynchAppDataModel, XmppSynchAppData>(connection) {

    companion object {
        private val instances = WeakHashMap<XMPPConnection, SynchAppDataManager>()

        init {
            // Every newly created connection gets its own manager
            XMPPConnectionRegistry.addConnectionCreationListener { connection ->
                getInstanceFor(connection)
            }
        }

        @JvmStatic
        @Synchronized
        fun getInstanceFor(connection: XMPPConnection): SynchAppDataManager {
            return instances.getOrPut(connection) { SynchAppDataManager(connection) }
        }
    }

    override val namespace: String
        get() = XmppSynchAppData.NAMESPACE

    override val synchClass: Class<XmppSynchAppData>
        get() = XmppSynchAppData::class.java

    override val elementName: String
        get() = XmppSynchAppData.ELEMENT_NAME

    override fun createProvider(): SynchProvider<SynchAppDataModel, XmppSynchAppData> {
        return object : SynchProvider<SynchAppDataModel, XmppSynchAppData>() {
            override val modelClass: Class<SynchAppDataModel>
                get() = SynchAppDataModel::class.java

            override fun createDefault(): SynchAppDataModel = SynchAppDataModel()

            override fun toElement(model: SynchAppDataModel): XmppSynchAppData = XmppSynchAppData(model)
        }
    }

    override fun toPayload(model: SynchAppDataModel): XmppSynchAppData = XmppSynchAppData(model)

    /**
     * Only published, never listened to: received items are dropped.
     */
    override fun onSynchReceived(from: Jid, model: SynchAppDataModel) {
    }
}
