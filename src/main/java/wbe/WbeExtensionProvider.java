package wbe;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Reads <x xmlns="jabber:x:wbe">; unknown children are skipped.
 */
public class WbeExtensionProvider extends ExtensionElementProvider<WbeExtension> {
    @Override
    public WbeExtension parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws XmlPullParserException, IOException {
        String displayName = null;
        boolean forward = false;
        while (true) {
            XmlPullParser.Event event = parser.next();
            if (event == XmlPullParser.Event.START_ELEMENT) {
                switch (parser.getName()) {
                    case "display_name":
                        displayName = parser.nextText();
                        break;
                    case "forward":
                        forward = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
                break;
            } else if (event == XmlPullParser.Event.END_DOCUMENT) {
                break;
            }
        }
        return new WbeExtension(displayName, forward);
    }
}
