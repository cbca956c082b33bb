package com.pelberen.sdk.services.xmpp.extendedRoster;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The contacts and groups that the XMPP server sends in its extended roster land in the right fields. */
public class ExtendedRosterPacketProviderTest {

    private static RosterIq parse(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(xml);
        return new ExtendedRosterPacketProvider().parse(parser, parser.getDepth(), null);
    }

    @Test
    public void itemsKeepEachTagInItsField() throws Exception {
        RosterIq roster = parse("<pelberen-x-roster ver='7'>"
                + "<xtended-roster jid='ann@example.test' type='user'>"
                + "<first-name>Ann</first-name><last-name>Lee</last-name><email>ann@example.test</email>"
                + "<phone>555</phone><unit>Unit 4</unit><members>a,b</members><perimeter>12</perimeter>"
                + "</xtended-roster>"
                + "<xtended-roster jid='team@example.test'><first-name>null</first-name><perimeter> 3</perimeter>"
                + "</xtended-roster></pelberen-x-roster>");

        assertEquals("7", roster.getVersion());
        assertEquals(2, roster.getItems().size());
        RosterIq.RosterItem ann = roster.getItems().get(0);
        assertEquals("ann@example.test", ann.getJid().toString());
        assertEquals("Ann", ann.getFirstName());
        assertEquals("ann@example.test", ann.getEmail());
        assertEquals("555", ann.getPhone());
        assertEquals("Unit 4", ann.getUnit());
        assertEquals(Arrays.asList("a", "b"), ann.getTeamMembers());
        assertEquals(12, ann.getPerimeter());
        // the literal "null" and an unparsable number leave a field unset
        RosterIq.RosterItem team = roster.getItems().get(1);
        assertNull(team.getFirstName());
        assertEquals(0, team.getPerimeter());
    }
}
