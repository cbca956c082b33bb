package app.sync.events;

/**
 * The call tag that new calls carry.
 */
public class SynchCallTagEvent {
    public final String callTag;

    public SynchCallTagEvent(String callTag) {
        this.callTag = callTag;
    }

    public String getCallTag() {
        return callTag;
    }

    @Override
    public String toString() {
        return "SynchCallTagEvent{" + "callTag=" + callTag + "}";
    }
}
