package reactions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Reads <reactions xmlns="urn:xmpp:reactions:0">.
 */
public class ReactionsExtensionProvider extends ExtensionElementProvider<ReactionsExtension> {
    @Override
    public ReactionsExtension parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws XmlPullParserException, IOException {
        String messageId = parser.getAttributeValue(null, "id");
        List<String> reactions = new ArrayList<>();
        while (true) {
            XmlPullParser.Event event = parser.next();
            if (event == XmlPullParser.Event.START_ELEMENT && "reaction".equals(parser.getName())) {
                reactions.add(parser.nextText());
            } else if (event == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
                break;
            } else if (event == XmlPullParser.Event.END_DOCUMENT) {
                break;
            }
        }
        return new ReactionsExtension(messageId, reactions);
    }
}
