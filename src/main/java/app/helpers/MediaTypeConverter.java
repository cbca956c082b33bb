/*
 * Simple XML converter that stores a MediaType as its constant name; an empty element reads back
 * as MediaType.None, and null is written as an empty value.
 */
package app.helpers;

import com.pelberen.sdk.models.sip.MediaType;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class MediaTypeConverter implements Converter<MediaType> {
    @Override
    public MediaType read(InputNode node) throws Exception {
        if (node.isEmpty())
            return MediaType.None;

        // Text that does not match a constant name, case included, makes valueOf throw.
        return MediaType.valueOf(node.getValue());
    }

    @Override
    public void write(OutputNode node, MediaType value) throws Exception {
        if (value == null)
            node.setValue("");
        else
            node.setValue(value.name());
    }
}
