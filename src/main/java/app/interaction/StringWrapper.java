/*
 * Immutable holder for a single String reference, which may be null.
 */
package app.interaction;

public class StringWrapper {
    public final String value;
    public StringWrapper(String value) {
        this.value = value;
    }
}
