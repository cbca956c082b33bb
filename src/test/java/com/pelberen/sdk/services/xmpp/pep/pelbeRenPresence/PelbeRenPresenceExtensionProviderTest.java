package com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The organisation id lands on the same side, current or previous, as every other field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PelbeRenPresenceExtensionProviderTest {

    @Test
    public void orgIdIsReadLikeTheOtherFields() throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(
                "<widebridgepresence xmlns='http://jabber.org/protocol/widebridgepresence'>"
                + "<userId old='user-a' new='user-b'/><orgId old='org-a' new='org-b'/></widebridgepresence>");
        XmppPelbeRenPresence presence = new PelbeRenPresenceExtensionProvider().parse(parser, parser.getDepth(), null);

        assertEquals("user-a", presence.getUserId().getValue());
        assertEquals("org-a", presence.getOrgId().getValue());
        assertEquals("org-b", presence.getOrgId().getPrevious());
    }
}
