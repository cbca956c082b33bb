/*
 * Simple XML converter that reads an empty element as "" instead of asking the node for its value,
 * and writes both null and empty strings as an empty value.
 */
package app.helpers;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class StringConverter implements Converter<String>
{
    @Override
    public String read(InputNode node) throws Exception
    {
        if (node.isEmpty())
        {
            return "";
        }

        return node.getValue();
    }

    @Override
    public void write(OutputNode node, String value) throws Exception
    {
        if (value == null || value.isEmpty())
        {
            node.setValue("");
        }
        else
        {
            node.setValue(value);
        }
    }
}
