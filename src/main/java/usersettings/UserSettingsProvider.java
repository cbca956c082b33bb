package usersettings;

import java.io.IOException;

import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Reads the JSON text of <user_data xmlns="storage:user_data">.
 */
public class UserSettingsProvider extends ExtensionElementProvider<UserSettingsExtensionElement> {
    @Override
    public UserSettingsExtensionElement parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws XmlPullParserException, IOException {
        UserSettingsExtensionElement element = new UserSettingsExtensionElement();
        element.setContent(parser.nextText());
        return element;
    }
}
