/*
 * Result-type IQ whose child element is item in the widebridgepresence namespace; the parsed
 * presence rides along as an extension.
 */
package app.pep;

import org.jivesoftware.smack.packet.IQ;

public class PresenceResultIq extends IQ {

    public PresenceResultIq() {
        super("item", "http://jabber.org/protocol/widebridgepresence");
        setType(Type.result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Only closes the start tag, so extensions follow as children.
        xml.rightAngleBracket();
        return xml;
    }
}
