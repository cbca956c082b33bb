package xmppextensions;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

/**
 * Receives the PEP event messages (XEP-0163) that PepManager sees.
 */
public interface PepEventListener {
    void onPepMessage(BareJid from, Message message);
}
