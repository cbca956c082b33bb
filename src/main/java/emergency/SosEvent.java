package emergency;

/**
 * The SOS button of a hardware device was pressed.
 */
public class SosEvent {
}
