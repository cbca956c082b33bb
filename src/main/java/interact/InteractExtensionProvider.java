package interact;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Reads the JSON text of <interact xmlns="pelberen:v1">.
 */
public class InteractExtensionProvider extends ExtensionElementProvider<InteractExtension> {
    @Override
    public InteractExtension parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws XmlPullParserException, IOException {
        return new InteractExtension(parser.nextText());
    }
}
