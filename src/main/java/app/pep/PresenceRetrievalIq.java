/*
 * IQ with child element widebridgepepretr in the "pelberen:jabber:pep:retrieval" namespace,
 * carrying a PepNodeExtension for the requested node. It also holds a map of presences keyed by
 * user id that the retrieval provider fills while parsing.
 */
package app.pep;

import android.text.TextUtils;

import com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence.XmppPelbeRenPresence;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class PresenceRetrievalIq extends IQ {

    private final Map presences = new HashMap();

    public PresenceRetrievalIq(boolean online, String node) {
        super("widebridgepepretr", "pelberen:jabber:pep:retrieval");
        addExtension(new PepNodeExtension(online, node));
    }

    public void addPresence(String userId, XmppPelbeRenPresence presence) {
        // Null or empty ids are skipped; a repeated id replaces the earlier presence.
        if (!TextUtils.isEmpty(userId)) {
            presences.put(userId, presence);
        }
    }

    public Map<String, XmppPelbeRenPresence> getPresences() {
        // Returns the live map itself, so callers see later additions.
        return presences;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Marks the IQ child element to be written as an empty element.
        xml.setEmptyElement();
        return xml;
    }
}
