package app.oob;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** An out-of-band element received from the XMPP server and sent on again keeps all its fields. */
public class OobExtensionProviderTest {

    private static OobExtension parse(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(xml);
        return new OobExtensionProvider().parse(parser, parser.getDepth(), null);
    }

    @Test
    public void reSerializedElementKeepsDurationPlaybackAndTranscription() throws Exception {
        OobExtension received = parse("<x xmlns='jabber:x:oob'><url>https://files.example.test/a.m4a</url>"
                + "<duration>12</duration><playback_url>https://files.example.test/a.mp3</playback_url>"
                + "<transcription>on my way</transcription></x>");

        OobExtension again = parse(received.toXML().toString());

        assertEquals("https://files.example.test/a.m4a", again.getUrl());
        assertEquals(12, again.getDuration());
        assertEquals("https://files.example.test/a.mp3", again.getPlaybackUrl());
        assertEquals("on my way", again.getTranscription());
    }
}
