package com.pelberen.sdk.services.xmpp.pep.synchDeviceData

import app.xmpp.pep.SynchManager
import app.xmpp.pep.SynchProvider
import com.pelberen.sdk.models.presence.SynchDeviceDataModel
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.jxmpp.jid.Jid
import java.util.WeakHashMap

/**
 * Publishes the user's own device data over PEP and reads it back. The constructor is private, so
 * managers exist only through getInstanceFor, one per connection.
 */
class SynchDeviceDataManager private constructor(connection: XMPPConnection)
    : SynchManager<SynchDeviceDataModel, XmppSynchDeviceData>(connection) {

    companion object {
        private val instances = WeakHashMap<XMPPConnection, SynchDeviceDataManager>()

        init {
            // Every newly created connection gets its own manager
            XMPPConnectionRegistry.addConnectionCreationListener { connection ->
                getInstanceFor(connection)
            }
        }

        @JvmStatic
        @Synchronized
        fun getInstanceFor(connection: XMPPConnection): SynchDeviceDataManager {
            return instances.getOrPut(connection) { SynchDeviceDataManager(connection) }
        }
    }

    override val namespace: String
        get() = XmppSynchDeviceData.NAMESPACE

    override val synchClass: Class<XmppSynchDeviceData>
        get() = XmppSynchDeviceData::class.java

    override val elementName: String
        get() = XmppSynchDeviceData.ELEMENT_NAME

    override fun createProvider(): SynchProvider<SynchDeviceDataModel, XmppSynchDeviceData> {
        return object : SynchProvider<SynchDeviceDataModel, XmppSynchDeviceData>() {
            override val modelClass: Class<SynchDeviceDataModel>
                get() = SynchDeviceDataModel::class.java

            override fun createDefault(): SynchDeviceDataModel = SynchDeviceDataModel()

            override fun toElement(model: SynchDeviceDataModel): XmppSynchDeviceData = XmppSynchDeviceData(model)
        }
    }

    override fun toPayload(model: SynchDeviceDataModel): XmppSynchDeviceData = XmppSynchDeviceData(model)

    /**
     * Only published, never listened to: received items are dropped.
     */
    override fun onSynchReceived(from: Jid, model: SynchDeviceDataModel) {
    }
}
