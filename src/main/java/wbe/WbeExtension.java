package wbe;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Sender details added to chat messages, written as
 * <x xmlns="jabber:x:wbe"><display_name>..</display_name><forward>true</forward></x>.
 */
public class WbeExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jabber:x:wbe";

    private final String displayName;
    private final boolean forward;

    public WbeExtension(String displayName, boolean forward) {
        this.displayName = displayName;
        this.forward = forward;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isForward() {
        return forward;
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
        xml.optElement("display_name", displayName);
        if (forward) {
            xml.element("forward", "true");
        }
        xml.closeElement(this);
        return xml;
    }
}
