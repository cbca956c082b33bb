/*
 * Turns an out-of-band <x> element into an OobExtension by walking its children with a pull parser
 * and passing each known child's text to an OobExtensionBuilder. Parsing goes on until the closing
 * tag at the starting depth and then builds the result; children with other names are passed over.
 */
package app.oob;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class OobExtensionProvider extends ExtensionElementProvider<OobExtension> {
    @Override
    public OobExtension parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
        long size;
        OobExtension.OobExtensionBuilder builder = new OobExtension.OobExtensionBuilder();
        // Loops over parser events until the end tag at initialDepth; text and deeper end tags
        // simply continue the loop.
        while (true) {
            XmlPullParser.Event next = parser.next();
            if (next == XmlPullParser.Event.START_ELEMENT) {
                String name = parser.getName();
                switch (name) {
                    case "url":
                        // nextText reads the child's text and consumes its end tag, so that end
                        // tag never reaches the depth check below.
                        builder.setUrl(parser.nextText());
                        break;
                    case "desc":
                        builder.setDescription(parser.nextText());
                        break;
                    case "thumbnail_url":
                        builder.setThumbnailUrl(parser.nextText());
                        break;
                    case "size":
                        try {
                            size = Long.parseLong(parser.nextText());
                        } catch (NumberFormatException e) {
                            // An unparsable size is stored as -1 instead of aborting the parse,
                            // and toXML writes it back because it is nonzero.
                            size = -1;
                        }
                        builder.setSize(size);
                        break;
                    case "duration":
                        // Unlike size, width and height, a non-numeric duration is not caught
                        // here: NumberFormatException leaves parse and no extension is built.
                        builder.setDuration(Integer.parseInt(parser.nextText()));
                        break;
                    case "playback_url":
                        builder.setPlaybackUrl(parser.nextText());
                        break;
                    case "media_width":
                        try {
                            // On bad input the builder keeps width 0, which toXML then leaves out.
                            builder.setMediaWidth(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            // malformed width is ignored
                        }
                        break;
                    case "media_height":
                        try {
                            builder.setMediaHeight(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            // malformed height is ignored
                        }
                        break;
                    case "destination":
                        builder.setDestination(parser.nextText());
                        break;
                    case "transcription":
                        builder.setTranscription(parser.nextText());
                        break;
                    default:
                        break;
                }
            } else if (next == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
                return builder.build();
            }
        }
    }
}
