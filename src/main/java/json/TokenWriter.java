/*
 * Chainable token output: raw text, or a comma controlled by a flag.
 */
package json;

import java.io.IOException;

public interface TokenWriter {
  public TokenWriter add(boolean addLeadingComma)
    throws IOException;
  public TokenWriter add(String text)
    throws IOException;
}
