package presencepull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.pelberen.sdk.services.xmpp.Show;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * The current presence of the user's contacts, as the server reports it:
 * <presences xmlns="pelberen:presence:pull"><item jid=".." show=".."/>..</presences>. Sent empty
 * as a "get" request.
 */
public class PresenceListExtension extends IQ {
    public static final String ELEMENT = "presences";
    public static final String NAMESPACE = "pelberen:presence:pull";

    private final List<Item> items;

    public PresenceListExtension() {
        this(Collections.emptyList());
    }

    public PresenceListExtension(List<Item> items) {
        super(ELEMENT, NAMESPACE);
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        if (items.isEmpty()) {
            xml.setEmptyElement();
            return xml;
        }
        xml.rightAngleBracket();
        for (Item item : items) {
            xml.halfOpenElement("item");
            xml.attribute("jid", item.getJid());
            xml.optAttribute("show", item.getShow() != null ? item.getShow().name() : (String) null);
            xml.closeEmptyElement();
        }
        return xml;
    }

    /** One contact: its JID and availability (null when the server sent none). */
    public static class Item {
        private final String jid;
        private final Show show;

        public Item(String jid, Show show) {
            this.jid = jid;
            this.show = show;
        }

        public String getJid() {
            return jid;
        }

        public Show getShow() {
            return show;
        }
    }

    public static class Provider extends IQProvider<PresenceListExtension> {
        @Override
        public PresenceListExtension parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
                throws XmlPullParserException, IOException {
            List<Item> items = new ArrayList<>();
            while (true) {
                XmlPullParser.Event event = parser.next();
                if (event == XmlPullParser.Event.START_ELEMENT && "item".equals(parser.getName())) {
                    Show show;
                    try {
                        show = Show.fromString(parser.getAttributeValue(null, "show"));
                    } catch (IllegalArgumentException e) {
                        show = null;
                    }
                    items.add(new Item(parser.getAttributeValue(null, "jid"), show));
                } else if (event == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
                    break;
                } else if (event == XmlPullParser.Event.END_DOCUMENT) {
                    break;
                }
            }
            return new PresenceListExtension(items);
        }
    }
}
