package app.intent2;

/**
 * A wired headset was plugged in or out.
 */
public class HeadsetPluggedEvent {
    public final boolean plugged;

    public HeadsetPluggedEvent(boolean plugged) {
        this.plugged = plugged;
    }

    public boolean isPlugged() {
        return plugged;
    }

    @Override
    public String toString() {
        return "HeadsetPluggedEvent{" + "plugged=" + plugged + "}";
    }
}
