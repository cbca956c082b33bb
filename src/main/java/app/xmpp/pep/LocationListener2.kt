/*
 * Callback contract that receives a sender's JID together with its location model.
 */
package app.xmpp.pep

import com.pelberen.sdk.models.presence.SynchLocationModel
import org.jxmpp.jid.Jid

interface LocationListener2 : ListenerBase {
    fun onLocation(
        from: Jid,
        synchLocation: SynchLocationModel
    )
}
