package com.pelberen.sdk.services.xmpp.userSettings;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The user's settings, kept on the server as JSON text in <user_data xmlns="storage:user_data">.
 */
public class UserSettingsExtensionElement implements ExtensionElement {
    public static final String ELEMENT = "user_data";
    public static final String NAMESPACE = "storage:user_data";

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.escape(content == null ? "" : content);
        xml.closeElement(this);
        return xml;
    }
}
