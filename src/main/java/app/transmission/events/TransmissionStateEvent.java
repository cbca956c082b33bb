package app.transmission.events;

/**
 * Whether PTT is open and whether the transmission is muted.
 */
public class TransmissionStateEvent {
    public final boolean pttActive;
    public final boolean muted;

    public TransmissionStateEvent(boolean pttActive, boolean muted) {
        this.pttActive = pttActive;
        this.muted = muted;
    }

    public boolean isPttActive() {
        return pttActive;
    }

    public boolean isMuted() {
        return muted;
    }

    @Override
    public String toString() {
        return "TransmissionStateEvent{" + "pttActive=" + pttActive + ", " + "muted=" + muted + "}";
    }
}
