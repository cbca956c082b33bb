package immutable;

/**
 * The far end that a Session2 is opened towards; Session2.open only passes it through.
 */
public interface Endpoint2 {
}
