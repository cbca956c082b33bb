/*
 * Extension element that sends a SynchDeviceDataModel as JSON inside a synchDeviceData element.
 * Its element name and namespace come from these constants.
 */
package com.pelberen.sdk.services.xmpp.pep.synchDeviceData

import com.pelberen.sdk.models.presence.SynchDeviceDataModel
import com.pelberen.sdk.services.xmpp.pep.synch.BaseXmppSynch

class XmppSynchDeviceData(synchDeviceDataModel: SynchDeviceDataModel):
    BaseXmppSynch<SynchDeviceDataModel>(synchDeviceDataModel) {
    companion object {
        const val NAMESPACE = "http://jabber.org/protocol/synchDeviceData"
        const val ELEMENT_NAME = "synchDeviceData"
    }

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }
}
