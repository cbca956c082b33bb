/*
 * Extension element that sends a SynchLocationModel as JSON inside a synchLocation element. Its
 * element name and namespace come from these constants.
 */
package com.pelberen.sdk.services.xmpp.pep.synchLocation

import com.pelberen.sdk.models.presence.SynchLocationModel
import com.pelberen.sdk.services.xmpp.pep.synch.BaseXmppSynch

class XmppSynchLocation(synchLocationModel: SynchLocationModel):
    BaseXmppSynch<SynchLocationModel>(synchLocationModel){

    companion object {
        const val NAMESPACE = "http://jabber.org/protocol/synchLocation"
        const val ELEMENT_NAME = "synchLocation"
    }

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }
}
