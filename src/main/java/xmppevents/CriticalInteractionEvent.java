package xmppevents;

/**
 * A splash interaction marked critical arrived.
 */
public class CriticalInteractionEvent {
    public CriticalInteractionEvent() {
    }
}
