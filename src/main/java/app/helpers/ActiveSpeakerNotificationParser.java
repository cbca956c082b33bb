/*
 * Parses an XML string into an ActiveSpeakerNotification using a Simple XML Persister whose
 * AnnotationStrategy honours converter annotations on the model. If reading fails, it logs the
 * error and returns null.
 */
package app.helpers;

import com.pelberen.sdk.models.ActiveSpeakerNotification;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveSpeakerNotificationParser
{
    private static final Logger LOGGER = LoggerFactory.getLogger("ActiveSpeakerNotificationParser");

    public static ActiveSpeakerNotification parse(String xml)
    {
        // Every & is escaped, including ones that already start an entity, so &amp; becomes
        // &amp;amp;.
        xml = xml.replace("&", "&amp;");
        // Only CRLF pairs are removed, so a lone \n or \r stays in the text. A null argument
        // throws at the first replace, which runs before the try.
        xml = xml.replace("\r\n","");

        final Serializer serializer = new Persister(new AnnotationStrategy());
        try {
            return serializer.read(ActiveSpeakerNotification.class, xml);

        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOGGER, "TryParse(): Failed to parse xml:", e);
            return null;
        }
    }


}
