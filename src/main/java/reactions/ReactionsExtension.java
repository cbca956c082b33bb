package reactions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Message reactions (XEP-0444): <reactions id="message id" xmlns="urn:xmpp:reactions:0"> with one
 * <reaction> per emoji. An empty list removes the sender's reactions.
 */
public class ReactionsExtension implements ExtensionElement {
    public static final String ELEMENT = "reactions";
    public static final String NAMESPACE = "urn:xmpp:reactions:0";

    private final String messageId;
    private final List<String> reactions;

    public ReactionsExtension(String messageId, List<String> reactions) {
        this.messageId = messageId;
        this.reactions = reactions == null ? Collections.emptyList() : new ArrayList<>(reactions);
    }

    public String getMessageId() {
        return messageId;
    }

    public List<String> getReactions() {
        return reactions;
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
        xml.attribute("id", messageId);
        xml.rightAngleBracket();
        for (String reaction : reactions) {
            xml.element("reaction", reaction);
        }
        xml.closeElement(this);
        return xml;
    }
}
