/*
 * Smack extension element pep_node in the "pelberen:pep_node:retrieval" namespace, carrying a node
 * name and an online flag as attributes. Equality and hash code come from the serialized XML, so
 * two instances are equal exactly when they render the same string.
 */
package app.pep;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.FormField;

public class PepNodeExtension implements ExtensionElement {
    private boolean online;
    private String node;

    public PepNodeExtension(boolean online, String node) {
        this.online = online;
        this.node = node;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PepNodeExtension)) {
            return false;
        }
        // After the type check, both sides are compared by their serialized XML rather than field
        // by field.
        final Element other = (PepNodeExtension) obj;
        return toXML().equals(other.toXML());
    }

    @Override
    public String getElementName() {
        return "pep_node";
    }

    @Override
    public String getNamespace() {
        return "pelberen:pep_node:retrieval";
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same serialized form.
        return toXML().hashCode();
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement("pep_node");
        buf.optAttribute("xmlns", "pelberen:pep_node:retrieval");
        // optAttribute leaves out an attribute whose value is null, so a null node gives no node
        // attribute.
        buf.optAttribute("node", node);
        // The flag is written as "1" when online and as the fixed value "xa" otherwise.
        buf.optAttribute("online", online ? "1" : "xa");
        buf.rightAngleBracket();
        // closeElement uses getElementName, so the element is written with an explicit closing
        // pep_node tag even though it has no children.
        buf.closeElement(this);
        return buf;
    }
}
