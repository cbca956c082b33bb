package interact;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * An interaction (dialog, form, task update, ...) carried as JSON text in
 * <interact xmlns="pelberen:v1">.
 */
public class InteractExtension implements ExtensionElement {
    public static final String ELEMENT = "interact";
    public static final String NAMESPACE = "pelberen:v1";

    private final String json;

    public InteractExtension(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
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
        xml.escape(json == null ? "" : json);
        xml.closeElement(this);
        return xml;
    }
}
