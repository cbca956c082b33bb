package generalevents;

/**
 * A general wake-up for subscribers, posted when the limited-location alarm fires.
 */
public class GeneralEvent {
}
