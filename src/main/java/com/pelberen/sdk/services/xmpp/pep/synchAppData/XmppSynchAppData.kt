/*
 * Extension element that sends a SynchAppDataModel as JSON inside a synchAppData element. Its
 * element name and namespace come from the constants below.
 */
package com.pelberen.sdk.services.xmpp.pep.synchAppData

import com.pelberen.sdk.models.presence.SynchAppDataModel
import com.pelberen.sdk.services.xmpp.pep.synch.BaseXmppSynch

class XmppSynchAppData(synchAppDataModel: SynchAppDataModel): BaseXmppSynch<SynchAppDataModel>(synchAppDataModel) {
    companion object {
        const val NAMESPACE = "http://jabber.org/protocol/synchAppData"
        const val ELEMENT_NAME = "synchAppData"
    }

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }
}
