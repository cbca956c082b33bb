/*
 * Parses a sensor_data extension into a SensorExtension by copying only the text of child elements
 * named value and status into a new Sensor. Other children and attributes are skipped. For
 * <sensor_data><value>21</value><status>ok</status></sensor_data>, the sensor gets value "21" and
 * status "ok", and its other fields stay unset.
 */
package sensor;

import com.pelberen.sdk.models.Sensor;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorProvider extends ExtensionElementProvider<SensorExtension> {
    private static final Logger LOGGER = LoggerFactory.getLogger("SensorProvider");

    @Override
    public SensorExtension parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws XmlPullParserException, IOException, SmackParsingException  {
        final SensorExtension.Builder builder = new SensorExtension.Builder();
        final Sensor sensor = new Sensor();
        try {

            outerloop:
            for (; ; ) {
                final XmlPullParser.Event event = parser.next();

                switch (event) {
                    case START_ELEMENT:
                        final String name = parser.getName();
                        switch (name) {
                            case "value":
                                // nextText reads the element's text and leaves the parser on the
                                // child's end tag. The following next call moves past it, so that
                                // END_ELEMENT never reaches the depth check below.
                                sensor.setValue(parser.nextText());
                                break;
                            case "status":
                                sensor.setStatus(parser.nextText());
                                break;
                        }
                        break;
                    case END_ELEMENT:
                        // Stops at the end tag of the element the provider was called for, whose
                        // depth equals initialDepth.
                        if (parser.getDepth() == initialDepth) {
                            break outerloop;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Any parse error is logged and swallowed, so a partly filled Sensor is still
            // returned.
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOGGER, "Parse error", ex);
        }

        com.pelberen.sdk.common.logging.Logger.logDebug(LOGGER, "Finished Parsing");
        builder.setSensor(sensor);
        return builder.build();
    }
}
