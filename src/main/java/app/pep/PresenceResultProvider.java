/*
 * Parses a presence result IQ by reading events until the end tag at the starting depth. Each
 * widebridgepresence child is handed to the extension provider registered for that name and
 * namespace. The last presence read is attached to a new PresenceResultIq.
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

public class PresenceResultProvider extends IQProvider<PresenceResultIq> {

    @Override
    public PresenceResultIq parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
        // Stays null when no matching child is read; with several matches only the last is kept.
        XmppPelbeRenPresence presence = null;

        while (true) {
            switch (parser.next()) {
                case END_ELEMENT:
                    // Depth equal to initialDepth means the enclosing element itself has closed;
                    // deeper end tags are passed over.
                    if (parser.getDepth() == initialDepth) {
                        final PresenceResultIq iq = new PresenceResultIq();
                        iq.addExtension(presence);
                        return iq;
                    }
                    break;
                case START_ELEMENT:
                    // The registered provider reads the presence element from the current parser
                    // position, and the loop carries on from wherever it leaves the parser.
                    if (TextUtils.equals(parser.getName(), "widebridgepresence")) {
                        presence = (XmppPelbeRenPresence) ProviderManager
                                .getExtensionProvider("widebridgepresence", "http://jabber.org/protocol/widebridgepresence")
                                .parse(parser);
                    }
                default:
                    break;
            }
        }

    }

}
