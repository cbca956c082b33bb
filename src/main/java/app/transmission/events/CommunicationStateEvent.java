package app.transmission.events;

/**
 * A communication started (by this user or by a remote one) or ended.
 */
public class CommunicationStateEvent {
    public final boolean active;
    public final boolean byRemote;

    public CommunicationStateEvent(boolean active, boolean byRemote) {
        this.active = active;
        this.byRemote = byRemote;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isByRemote() {
        return byRemote;
    }

    @Override
    public String toString() {
        return "CommunicationStateEvent{" + "active=" + active + ", " + "byRemote=" + byRemote + "}";
    }
}
