/*
 * Encodes an object either to a Writer or to a returned String.
 */
package json;

import java.io.IOException;
import java.io.Writer;

public interface Encoder {
  public void write(Object obj, Writer writer)
    throws IOException;
  String encode(Object obj);
}
