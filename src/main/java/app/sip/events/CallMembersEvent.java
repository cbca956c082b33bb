package app.sip.events;

/**
 * The number of other members in the current conference call.
 */
public class CallMembersEvent {
    public final int count;

    public CallMembersEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "CallMembersEvent{" + "count=" + count + "}";
    }
}
