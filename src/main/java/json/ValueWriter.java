/*
 * Chainable key-value output, with primitive overloads plus an Object fallback; each call returns
 * the writer for the next pair.
 */
package json;

import java.io.IOException;

public interface ValueWriter {

  public ValueWriter add(Key key, boolean value) throws IOException;

  public ValueWriter add(Key key, int value) throws IOException;

  public ValueWriter add(Key key, double value) throws IOException;

  public ValueWriter add(Key key, long value) throws IOException;

  public ValueWriter add(Key key, Object value) throws IOException;

}
