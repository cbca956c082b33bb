package app.interaction;

/**
 * Holds one string in a final field; null is stored unchanged.
 */
public class StringWrapper {
    public final String value;
    public StringWrapper(String str) {
        this.value = str;
    }
}
