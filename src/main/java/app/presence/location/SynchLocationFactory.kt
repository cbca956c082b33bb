/*
 * Fills in what the SynchProvider base declares for location sync: the model class, a default
 * model built with the no-argument constructor, and the wrapping of a model into an
 * XmppSynchLocation element.
 */
package app.presence.location

import com.pelberen.sdk.models.presence.SynchLocationModel
import com.pelberen.sdk.services.xmpp.pep.synchLocation.XmppSynchLocation
import app.xmpp.pep.SynchProvider

class SynchLocationFactory : SynchProvider<SynchLocationModel, XmppSynchLocation>() {

    override val modelClass: Class<SynchLocationModel>
        get() = SynchLocationModel::class.java

    override fun createDefault(): SynchLocationModel {
        return SynchLocationModel()
    }

    override fun toElement(model: SynchLocationModel): XmppSynchLocation {
        return XmppSynchLocation(model)
    }
}
