package com.pelberen.sdk.services.xmpp.pep.synchPresence

import com.pelberen.sdk.models.presence.SynchPresenceModel
import com.pelberen.sdk.services.xmpp.pep.synch.BaseXmppSynch

class XmppSynchPresence(synchPresenceModel: SynchPresenceModel):
    BaseXmppSynch<SynchPresenceModel>(synchPresenceModel){

    companion object {
        const val NAMESPACE = "http://jabber.org/protocol/synchPresence"
        const val ELEMENT_NAME = "synchPresence"
    }

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }
}
