package app.transmission.events;

/**
 * A call with the contact is about to time out for lack of RTCP.
 */
public class RtcpTimeoutEvent {
    /** The contact's id. */
    public final String contact;
    /** Seconds left. */
    public final int remaining;

    public RtcpTimeoutEvent(String contact, int remaining) {
        this.contact = contact;
        this.remaining = remaining;
    }

    public String getContact() {
        return contact;
    }

    public int getRemaining() {
        return remaining;
    }

    @Override
    public String toString() {
        return "RtcpTimeoutEvent{" + "contact=" + contact + ", " + "remaining=" + remaining + "}";
    }
}
