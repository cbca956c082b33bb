/*
 * Parses a presence retrieval IQ into a PresenceRetrievalIq built up front with online false and a
 * fixed node value. For each publisher element it reads the jid attribute, parses the nested
 * presence with the registered widebridgepresence extension provider and stores the result under
 * the part of the jid before the first "@". Parsing stops at the end tag at the starting depth.
 */
package app.pep;

import android.text.TextUtils;

import com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence.XmppPelbeRenPresence;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class PresenceRetrievalProvider extends IQProvider<PresenceRetrievalIq> {

    @Override
    public PresenceRetrievalIq parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
        XmppPelbeRenPresence presence;
        final PresenceRetrievalIq iq = new PresenceRetrievalIq(false, "http://jabber.org/protocol/widebridgepresence");

        while (true) {
            switch (parser.next()) {
                case END_ELEMENT:
                    // Only the end tag at the starting depth ends parsing; end tags of nested
                    // elements are passed over.
                    if (parser.getDepth() == initialDepth) {
                        return iq;
                    }
                    break;
                case START_ELEMENT:
                    if (TextUtils.equals(parser.getName(), "publisher")) {
                        // Read before delegating, while the parser still sits on the publisher
                        // start tag.
                        final String userId = parser.getAttributeValue(null, "jid");
                        presence = (XmppPelbeRenPresence) ProviderManager
                                .getExtensionProvider("widebridgepresence", "http://jabber.org/protocol/widebridgepresence")
                                .parse(parser);

                        // Publishers without a jid, or whose presence parsed to null, are skipped.
                        if (!TextUtils.isEmpty(userId) && presence != null) {
                            String localPart;
                            if (userId.contains("@")) {
                                localPart = userId.substring(0, userId.indexOf("@"));
                            } else {
                                localPart = userId;
                            }
                            // Two publishers with the same local part leave only the later
                            // presence in the map.
                            iq.addPresence(localPart, presence);
                        }
                    }
                    break;
            }
        }
    }
}
