/*
 * Callback that receives one parsed presence for a bare JID.
 */
package app.pep;

import com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence.XmppPelbeRenPresence;

import org.jxmpp.jid.BareJid;

public interface PresenceListener2 {
    void onPresence(BareJid jid, XmppPelbeRenPresence presence);
}
