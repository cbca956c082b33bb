/*
 * Callback contract that receives a sender's JID together with its presence model.
 */
package app.xmpp.pep

import com.pelberen.sdk.models.presence.SynchPresenceModel
import org.jxmpp.jid.Jid

interface PresenceListener2 : ListenerBase {
    fun onPresence(
        from: Jid, presence: SynchPresenceModel
    )
}
