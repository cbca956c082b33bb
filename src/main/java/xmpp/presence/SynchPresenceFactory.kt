/*
 * Supplies SynchProvider with the model class and an empty default SynchPresenceModel. It also
 * converts a model into its XmppSynchPresence element.
 */
package xmpp.presence

import app.xmpp.pep.SynchProvider
import com.pelberen.sdk.models.presence.SynchPresenceModel
import com.pelberen.sdk.services.xmpp.pep.synchPresence.XmppSynchPresence

class SynchPresenceFactory : SynchProvider<SynchPresenceModel, XmppSynchPresence>() {

    override val modelClass: Class<SynchPresenceModel>
        get() = SynchPresenceModel::class.java

    override fun createDefault(): SynchPresenceModel = SynchPresenceModel()

    override fun toElement(model: SynchPresenceModel): XmppSynchPresence = XmppSynchPresence(model)
}
